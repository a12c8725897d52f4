/*
 * Holds the account's purchases, with products and subscriptions mixed together in one array.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class UserPurchasesResponse {

    @Expose
    public boolean success;

    @Expose
    public String userId;

    @Expose
    public ProductOrSubscriptionJson products[];
}
