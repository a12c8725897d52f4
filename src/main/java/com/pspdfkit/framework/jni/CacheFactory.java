package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache factory that lets you create cache instances.
 */
public abstract class CacheFactory {
    /**
     * Creates a file cache using a dedicated directory for files. Served by the engine stand-in's
     * FileCache, which moves and copies files through cacheFileOperations.
     */
    @Nullable
    public static FileCache createDiskFileCache(@NonNull String diskFileCachePath, long cacheSize, int databaseConfigurationFlags, @Nullable CacheFileOperations cacheFileOperations) {
        return new FileCache(diskFileCachePath, cacheSize, cacheFileOperations);
    }

    /**
     * Creates a blob cache with a certain maximum size in memory.
     */
    @Nullable
    public static native BlobCache createMemoryBlobCache(long cacheSize);

    /**
     * Creates a blob cache with a certain maximum size on disk, using the path passed as
     * parameter.
     */
    @Nullable
    public static native BlobCache createDiskBlobCache(@NonNull String diskBlobCachePath, long cacheSize, int databaseConfigurationFlags, @Nullable CacheFileOperations cacheFileOperations);

    /**
     * Creates a blob cache with certain maximum sizes in memory and on disk.
     */
    @Nullable
    public static native BlobCache createMemoryDiskBlobCache(@NonNull String memoryDiskBlobCachePath, long memoryCacheSize, long diskCacheSize, int databaseConfigurationFlags, @Nullable CacheFileOperations cacheFileOperations);

    // Wraps a native object referenced by nativeRef.
    public static final class CppProxy extends CacheFactory {
        /**
         * Ensures nativeDestroy runs at most once, whether from destroy(), finalize() or several
         * threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private final long nativeRef;

        /**
         * The constructor is private, and a zero handle throws, so every proxy holds a nonzero
         * nativeRef.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public final void destroy() {
            // Only the first caller sees false from getAndSet, so a repeated destroy() does
            // nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws java.lang.Throwable {
            // Releases the native object on collection if destroy() was never called.
            destroy();
            super.finalize();
        }
    }
}
