/*
 * Holds the reply to consuming a purchase code, and the item it carries may be a product or a
 * subscription that the caller can save.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class PurchaseCodeResponse {

    @Expose
    private boolean success;

    @Expose
    private boolean purchase_valid;

    @Expose
    private ProductOrSubscriptionJson product;

    public boolean isSuccess() {
        return success;
    }

    public boolean isPurchaseValid() {
        return purchase_valid;
    }

    public ProductOrSubscriptionJson getProductOrSubscriptionJson() {
        return product;
    }
}
