/*
 * Builds the password-reset request body, nesting the email so it serializes as
 * {"user":{"email":...}}.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class UserJson {

    private class User {

        @Expose
        final String email;

        public User(String email) {
            this.email = email;
        }
    }

    @Expose
    final User user;

    public UserJson(String email) {
        this.user = new User(email);
    }
}
