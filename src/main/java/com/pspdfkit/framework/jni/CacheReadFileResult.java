package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * The data is meaningful only when isError is false.
 */
public final class CacheReadFileResult {
    /*package*/ final byte[] mData;
    /*package*/ final boolean mIsError;

    /*package*/ final String mErrorDescription;

    /**
     * data and errorDescription must both be non-null, so a failed read still passes an array.
     */
    public CacheReadFileResult(@NonNull byte[] data, boolean isError, @NonNull String errorDescription) {
        mData = data;
        mIsError = isError;
        mErrorDescription = errorDescription;
    }

    /**
     * Returns read data for the file.
     */
    @NonNull
    public final byte[] getData() {
        return mData;
    }

    /**
     * Returns true if operation failed.
     */
    public final boolean getIsError() {
        return mIsError;
    }

    /**
     * Returns description of the error if any.
     */
    @NonNull
    public final String getErrorDescription() {
        return mErrorDescription;
    }
}
