/*
 * Holds process-wide state as static fields: the application context, one executor holder, and a
 * bitmap cache created on first request.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.utilities.ExecutorHolder;

public final class FrameworkGlobals {

    @Nullable
    static Context appContext = null;

    @NonNull
    static ExecutorHolder utilities = new ExecutorHolder();

    @Nullable
    static BitmapCache bitmapCache = null;

    /**
     * Synchronized so concurrent first calls create a single cache; the context is used only on
     * the first call, and later calls return the existing instance.
     */
    @Nullable
    public synchronized static BitmapCache getBitmapCache(final Context context) {
        // Lazy init of bitmap cache.
        if (FrameworkGlobals.bitmapCache == null) {
            FrameworkGlobals.bitmapCache = new BitmapCache(context);
        }

        return FrameworkGlobals.bitmapCache;
    }

    @NonNull
    public static ExecutorHolder getUtilities() {
        return utilities;
    }

    public static void setAppContext(@NonNull Context context) {
        // Keeps the application context rather than the one passed in.
        appContext = context.getApplicationContext();
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }
}
