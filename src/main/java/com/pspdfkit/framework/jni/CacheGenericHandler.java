package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Receives the outcome of async cache operations that return no data.
 */
public abstract class CacheGenericHandler {
    /**
     * Called when the operation is successful.
     */
    public abstract void successHandler();
    
    /**
     * Called when an error occurs.
     * 
     * @param error CacheError structure.
     */
    public abstract void errorHandler(@NonNull CacheError error);
}
