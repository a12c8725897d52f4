/*
 * Stand-in for the connection opener of the licence ping's server, which can't be had here. It
 * opens no connection: every call fails.
 */
package com.pspdfkit.framework.utilities.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens the connections of the license ping. No ping server is configured, so the ping never
 * reaches the network: every connection attempt fails with an IOException, which the ping treats
 * as a failed send.
 */
final class PublicDataProviderAdapter {

    @NonNull
    static HttpURLConnection openConnection(@NonNull String path) throws IOException {
        throw new IOException("No server is configured for " + path + ".");
    }

    static void releaseConnection(@NonNull HttpURLConnection connection) {
        connection.disconnect();
    }
}
