/*
 * Holds the reply to a subscription lookup, and its subscription field is parsed as the shared
 * product-or-subscription type.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class SubscriptionResponse {

    @Expose
    private boolean success;

    @Expose
    private ProductOrSubscriptionJson subscription;

    public boolean isSuccess() {
        return success;
    }

    public ProductOrSubscriptionJson getProductOrSubscriptionJson() {
        return subscription;
    }
}
