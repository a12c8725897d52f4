/*
 * Replaces RxJava's lookup of the Android API level with a direct read inside the sandbox.
 */
package com.daldanor.android;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 asks the system class loader for android.os.Build, which under Robolectric is the uninstrumented
 * android-all jar and fails to load. The host's API level is read from the sandbox instead, as on a device.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        // Read inside the sandbox, so this is the SDK level the test runs under, as set by the
        // Robolectric config.
        return Build.VERSION.SDK_INT;
    }
}
