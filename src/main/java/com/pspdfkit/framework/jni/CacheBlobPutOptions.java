package com.pspdfkit.framework.jni;

// Options used when caching blob data.
public final class CacheBlobPutOptions {
    /**
     * Has no fields, and put methods also accept null in its place.
     */
    public CacheBlobPutOptions() {
    }
}
