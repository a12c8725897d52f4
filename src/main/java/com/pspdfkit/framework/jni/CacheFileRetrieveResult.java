package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Holds the path of the cached file, not the file's contents.
 */
public final class CacheFileRetrieveResult {
    /*package*/ final String mFilePath;

    public CacheFileRetrieveResult(@NonNull String filePath) {
        mFilePath = filePath;
    }

    /**
     * Path to file on disk for reading.
     */
    @NonNull
    public final String getFilePath() {
        return mFilePath;
    }
}
