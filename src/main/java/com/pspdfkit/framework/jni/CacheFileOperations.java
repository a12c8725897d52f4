package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Custom file operations used by file caches.
 */
public abstract class CacheFileOperations {
    /**
     * Reads a file.
     */
    @NonNull
    public abstract CacheReadFileResult readFile(@NonNull String filePath);

    /**
     * Writes data to a file.
     */
    @NonNull
    public abstract CacheFileOperationError writeFile(@NonNull String filePath, @NonNull byte[] data);

    /**
     * Removes a file.
     */
    @NonNull
    public abstract CacheFileOperationError removeFile(@NonNull String filePath);

    /**
     * Moves a file.
     */
    @NonNull
    public abstract CacheFileOperationError moveFile(@NonNull String sourcePath, @NonNull String destinationPath);

    /**
     * Copies a file.
     */
    @NonNull
    public abstract CacheFileOperationError copyFile(@NonNull String sourcePath, @NonNull String destinationPath);

    /**
     * Checks whether a file exists.
     */
    public abstract boolean fileExists(@NonNull String filePath);

    /**
     * Returns the size of a file.
     */
    @NonNull
    public abstract CacheFileSizeResult fileSize(@NonNull String filePath);

}
