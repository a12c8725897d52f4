/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). The registry serves
 * com.flurry.android:analytics 12.1.0 and later, but none has the init(Context, String) the app
 * calls. It sends nothing anywhere: it only writes what it is given to the Android log under the
 * tag "FlurryAgent". Only the members the app calls are here.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + context.getPackageName() + " " + apiKey);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, eventName + " " + parameters);
    }
}
