/*
 * Pairs a CacheErrorCodes value with a text description. Both are fixed at construction, and the
 * error callbacks of the cache handlers receive this object.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

public final class CacheError {
    /*package*/ final CacheErrorCodes mErrorCode;

    /*package*/ final String mErrorDescription;

    /**
     * Neither argument is checked for null despite the annotations.
     */
    public CacheError(@NonNull CacheErrorCodes errorCode, @NonNull String errorDescription) {
        mErrorCode = errorCode;
        mErrorDescription = errorDescription;
    }

    /**
     * Cache error code.
     */
    @NonNull
    public final CacheErrorCodes getErrorCode() {
        return mErrorCode;
    }

    /**
     * Cache error description.
     */
    @NonNull
    public final String getErrorDescription() {
        return mErrorDescription;
    }
}
