/*
 * Declares the server's REST endpoints as a Retrofit interface and builds a single shared client,
 * DALDANOR, that every caller uses. The client's Gson converter reads and writes the JSON classes
 * in the json package. Its interceptor attaches the signed-in user's token to each outgoing
 * request. Methods that take a Callback run asynchronously. getUserPurchases is the only blocking
 * call, so it has to run off the main thread.
 */
package com.daldanor.android.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldanor.android.DaldanorApplication;
import com.daldanor.android.network.json.ConsumptionEventJson;
import com.daldanor.android.network.json.ConsumptionEventResponse;
import com.daldanor.android.network.json.ProductResponse;
import com.daldanor.android.network.json.PurchaseCodeResponse;
import com.daldanor.android.network.json.ResetPasswordResponse;
import com.daldanor.android.network.json.StreamingUrlResponse;
import com.daldanor.android.network.json.SubscriptionResponse;
import com.daldanor.android.network.json.TokenResponse;
import com.daldanor.android.network.json.UserJson;
import com.daldanor.android.network.json.UserPurchasesResponse;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface DaldanorService {

    /**
     * Query-string fragment added to six of the eight endpoint paths. It is joined with "?" or "&"
     * depending on whether the path already has parameters; getToken and createConsumptionEvent do
     * not include it.
     */
    String MOBILE_TOKEN = "mobile_token=YOUR_MOBILE_TOKEN";

    Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssz")
            .create();

    RequestInterceptor requestInterceptor = new RequestInterceptor() {

        @Override
        public void intercept(RequestFacade request) {
            // The token is read on every request rather than captured once, so a sign-in or
            // sign-out takes effect on the next call.
            String userToken = DaldanorApplication.getInstance().getUserToken();
            request.addHeader("Authorization", "Bearer " + userToken);
        }
    };

    /**
     * The "daldanor.endpoint" system property overrides the base URL, and the built-in host is
     * used when the property is unset.
     */
    DaldanorService DALDANOR = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("daldanor.endpoint", "https://daldanor.com"))
            .setConverter(new GsonConverter(gson))
            .setRequestInterceptor(requestInterceptor)
            .build()
            .create(DaldanorService.class);

    @GET("/api/mobile/url_redirects/get_url_redirect_attributes/{id}?" + MOBILE_TOKEN)
    void getUrlRedirect(@Path("id") String id, Callback<ProductResponse> callback);

    @GET("/api/mobile/url_redirects/stream/{token}/{id}?remove_codec=true&" + MOBILE_TOKEN)
    void getStreamingUrl(@Path("token") String token,
                         @Path("id") String id,
                         Callback<StreamingUrlResponse> callback);

    @GET("/api/mobile/purchase_codes/consume?include_mobile_unfriendly_products=1&" + MOBILE_TOKEN)
    void consumePurchaseCode(@Query("token") String token, Callback<PurchaseCodeResponse> callback);

    @GET("/api/mobile/subscriptions/subscription_attributes/{id}?" + MOBILE_TOKEN)
    void getSubscription(@Path("id") String id, Callback<SubscriptionResponse> callback);

    @POST("/forgot_password?" + MOBILE_TOKEN)
    void resetPassword(@Body UserJson user, Callback<ResetPasswordResponse> callback);

    /**
     * Signs in with grantType "password"; a wrong email or password fails with HTTP 401.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    void getToken(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password, Callback<TokenResponse> callback);

    /**
     * Retrofit 1 runs a method that returns a value synchronously and throws RetrofitError on
     * network or HTTP failure.
     */
    @GET("/api/mobile/purchases/index.json?include_subscriptions=true&include_mobile_unfriendly_products=true&" + MOBILE_TOKEN)
    UserPurchasesResponse getUserPurchases();

    @POST("/consumption_analytics?")
    void createConsumptionEvent(@Body ConsumptionEventJson event, Callback<ConsumptionEventResponse> callback);

}
