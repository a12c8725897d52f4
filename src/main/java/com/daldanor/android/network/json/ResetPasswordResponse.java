/*
 * Holds the two exposed fields that Gson fills from the reset-password reply; LogInActivity shows
 * only the message.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

/**
 * Body of resetPassword. message is the text to show the user; success is false when the key is
 * absent.
 */
public class ResetPasswordResponse {

    @Expose
    private boolean success;

    @Expose
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
