/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), which no
 * package registry serves. It reports nothing anywhere: it only writes what it is given to the
 * Android log under the tag "Crashlytics". Only the members the app calls are here.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    /**
     * Unlike Crashlytics, writes to logcat and keeps nothing for a crash report.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
