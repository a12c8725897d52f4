/*
 * Holds the reply to a URL-redirect lookup, with success and purchase-validity flags and the
 * product deserialized straight into the local Product model.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;
import com.daldanor.android.models.Product;

public class ProductResponse {

    @Expose
    private boolean success;

    @Expose
    private boolean purchase_valid;

    @Expose
    private Product product;

    public Product getProduct() {
        return product;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isPurchaseValid() {
        return purchase_valid;
    }
}
