/*
 * Holds the single exposed field that Gson fills from the token reply, which becomes the stored
 * user token.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

/**
 * Body of getToken. The naming policy reads accessToken from the key access_token.
 */
public class TokenResponse {

    @Expose
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
