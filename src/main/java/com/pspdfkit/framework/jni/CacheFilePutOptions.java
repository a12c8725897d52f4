package com.pspdfkit.framework.jni;

// Options used when caching file data.
public final class CacheFilePutOptions {
    /*package*/ final boolean mCanMoveFile;

    /**
     * Passing false asks the cache to copy the source file instead of moving it.
     */
    public CacheFilePutOptions(boolean canMoveFile) {
        mCanMoveFile = canMoveFile;
    }

    /**
     * Whether the file can be moved to the cache, set to false if you want to copy the file.
     */
    public final boolean getCanMoveFile() {
        return mCanMoveFile;
    }
}
