/*
 * Holds the server's yes/no result for a posted consumption event.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class ConsumptionEventResponse {

    @Expose
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
