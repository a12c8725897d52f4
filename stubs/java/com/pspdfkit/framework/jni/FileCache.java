/*
 * Stands in for the native PDF engine: its disk file cache. Written from its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps files under a directory, one per key, up to a total size in bytes; beyond it the least
 * recently used files are removed. Files are moved, copied and removed through the cache's file
 * operations. Callers hold their own lock around each call.
 */
public final class FileCache {
    @NonNull private final File directory;
    private final long maxSize;
    @NonNull private final CacheFileOperations operations;

    /*package*/ FileCache(@NonNull String directory, long maxSize, @NonNull CacheFileOperations operations) {
        this.directory = new File(directory);
        this.maxSize = maxSize;
        this.operations = operations;
    }

    public boolean hasEntry(@NonNull String key) {
        return operations.fileExists(fileOf(key).getPath());
    }

    /**
     * @throws IllegalStateException if key has no entry
     */
    @NonNull
    public CacheFileRetrieveResult get(@NonNull String key) {
        final File file = fileOf(key);
        if (!file.setLastModified(System.currentTimeMillis())) {
            throw new IllegalStateException("No cache entry for " + key + ".");
        }
        return new CacheFileRetrieveResult(file.getAbsolutePath());
    }

    /**
     * Moves the file into the cache under key (copies it unless the options allow a move). A
     * file that can't be stored is left out of the cache.
     */
    public void put(@NonNull String key, @NonNull String filePath, @Nullable CacheFilePutOptions options) {
        final String target = fileOf(key).getPath();
        final CacheFileOperationError error = options != null && options.getCanMoveFile()
                ? operations.moveFile(filePath, target) : operations.copyFile(filePath, target);
        if (error.getIsError()) {
            return;
        }
        new File(target).setLastModified(System.currentTimeMillis());

        final File[] files = files();
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(first.lastModified(), second.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            operations.removeFile(files[i].getPath());
        }
    }

    public void clear() {
        for (File file : files()) {
            operations.removeFile(file.getPath());
        }
    }

    @NonNull
    private File fileOf(@NonNull String key) {
        try {
            return new File(directory, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @NonNull
    private File[] files() {
        final File[] files = directory.listFiles();
        return files == null ? new File[0] : files;
    }
}
