package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Cache file callback handler.
 */
public abstract class CacheFileRetrieveHandler {
    /**
     * Called when the file get operation is successful.
     * 
     * @param cacheFileRetrieveResult cacheFileRetrieveResult structure.
     */
    public abstract void successHandler(@NonNull CacheFileRetrieveResult cacheFileRetrieveResult);
    
    /**
     * Called when file get operation fails.
     * 
     * @param error CacheError structure.
     */
    public abstract void errorHandler(@NonNull CacheError error);
}
