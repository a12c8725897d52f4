package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Cache file callback handler for multiple file retrieval.
 */
public abstract class CacheFileMultipleRetrieveHandler {
    /**
     * Called for every successfully retrieved file.
     * 
     * @param cacheFileRetrieveResult CacheFileRetrieveResult structure.
     */
    public abstract void retrieveHandler(@NonNull CacheFileRetrieveResult cacheFileRetrieveResult);
    
    /**
     * Called when all files are retrieved
     */
    public abstract void successHandler();
    
    /**
     * Called when file multiple get operation fails.
     * 
     * @param error CacheError structure.
     */
    public abstract void errorHandler(@NonNull CacheError error);
}
