package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Outcome of a custom file operation. The description is meant to be read only when isError is
 * true.
 */
public final class CacheFileOperationError {
    /*package*/ final boolean mIsError;
    /*package*/ final String mErrorDescription;

    /**
     * errorDescription must be non-null, even when isError is false.
     */
    public CacheFileOperationError(boolean isError, @NonNull String errorDescription) {
        mIsError = isError;
        mErrorDescription = errorDescription;
    }

    /**
     * Returns true when the operation resulted in an error.
     */
    public final boolean getIsError() {
        return mIsError;
    }

    /**
     * Returns error description if there was an error.
     */
    @NonNull
    public final String getErrorDescription() {
        return mErrorDescription;
    }
}
