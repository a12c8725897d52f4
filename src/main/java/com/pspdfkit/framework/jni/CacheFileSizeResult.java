package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * The size is meaningful only when isError is false, so check getIsError before using it.
 */
public final class CacheFileSizeResult {
    /*package*/ final long mFileSize;
    /*package*/ final boolean mIsError;

    /*package*/ final String mErrorDescription;

    /**
     * errorDescription must be non-null, even for a successful result.
     */
    public CacheFileSizeResult(long fileSize, boolean isError, @NonNull String errorDescription) {
        mFileSize = fileSize;
        mIsError = isError;
        mErrorDescription = errorDescription;
    }

    /**
     * Returns result of fileSize operation.
     */
    public final long getFileSize() {
        return mFileSize;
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
