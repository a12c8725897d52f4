package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Cache blob retrieval callback handler.
 */
public abstract class CacheBlobRetrieveHandler {
    /**
     * Called when the blob get operation is successful.
     * 
     * @param cacheBlobRetrieveResult cacheBlobRetrieveResult structure.
     */
    public abstract void successHandler(@NonNull CacheBlobRetrieveResult cacheBlobRetrieveResult);
    
    /**
     * Called when blob get operation fails.
     * 
     * @param error CacheError structure.
     */
    public abstract void errorHandler(@NonNull CacheError error);
}
