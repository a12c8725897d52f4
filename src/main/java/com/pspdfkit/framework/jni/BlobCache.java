/*
 * Defines a cache that maps string keys to byte arrays. Most lookup and mutating operations come
 * in a blocking form and a form that reports through a callback. CppProxy, the one shown
 * implementation, forwards every call to a private native method and passes along its stored
 * handle. The blocking get returns a CacheBlobRetrieveResult directly. getAsync reports through a
 * CacheBlobRetrieveHandler, and the other async calls report through a CacheGenericHandler. A
 * CppProxy must not be used after destroy, and its native release runs at most once, whether
 * destroy is called directly or from finalization.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers see only this abstract type, so code written against it does not depend on CppProxy.
 */
public abstract class BlobCache {
    public abstract boolean hasEntry(@NonNull String cacheKey);

    public abstract void setMaxCacheSize(long newCacheSize);

    /**
     * The handler may be null, and the new size is given in the same units that maxCacheSize
     * reports.
     */
    public abstract void setMaxCacheSizeAsync(long newCacheSize, @Nullable CacheGenericHandler cacheGenericHandler);

    public abstract long maxCacheSize();

    public abstract long currentCacheSize();

    /**
     * options may be null, and the shown CacheBlobPutOptions carries no settings.
     */
    public abstract void put(@NonNull String cacheKey, @NonNull byte[] blob, @Nullable CacheBlobPutOptions options);

    @NonNull
    public abstract CacheBlobRetrieveResult get(@NonNull String cacheKey);

    public abstract void remove(@NonNull String cacheKey);

    public abstract void putAsync(@NonNull String cacheKey, @NonNull byte[] blob, @Nullable CacheBlobPutOptions options, @Nullable CacheGenericHandler cacheGenericHandler);

    public abstract void getAsync(@NonNull String cacheKey, @Nullable CacheBlobRetrieveHandler cacheBlobRetrieveHandler);

    public abstract void removeAsync(@NonNull String cacheKey, @Nullable CacheGenericHandler cacheGenericHandler);

    public abstract void clear();

    public abstract void clearAsync(@Nullable CacheGenericHandler cacheGenericHandler);

    // Wraps a native object referenced by nativeRef.
    public static final class CppProxy extends BlobCache {
        /**
         * AtomicBoolean lets a user thread and the finalizer thread both call destroy while only
         * one of them performs the native release.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * This handle is the first argument to every native_ method and never changes after
         * construction.
         */
        private final long nativeRef;

        /**
         * The constructor is private, so no Java code outside this class can create a proxy.
         */
        private CppProxy(long nativeRef) {
            // A zero handle is rejected here, so every later native call receives a nonzero value.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public final void destroy() {
            // getAndSet returns the previous value. The first caller sees false and releases the
            // native object, and any later caller sees true and skips it. For example, an explicit
            // destroy() followed by finalization releases once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        /**
         * Each override below follows the same pattern: it checks the destroyed flag, then passes
         * nativeRef and its arguments unchanged to the matching native method and returns any
         * result.
         */
        @Override
        public final boolean hasEntry(String cacheKey)
        {
            // This check runs only when the JVM has assertions enabled, so callers must not invoke
            // methods after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hasEntry(this.nativeRef, cacheKey);
        }
        private native boolean native_hasEntry(long _nativeRef, String cacheKey);

        @Override
        public final void setMaxCacheSize(long newCacheSize)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMaxCacheSize(this.nativeRef, newCacheSize);
        }
        private native void native_setMaxCacheSize(long _nativeRef, long newCacheSize);

        @Override
        public final void setMaxCacheSizeAsync(long newCacheSize, CacheGenericHandler cacheGenericHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The handler is forwarded as given, including null.
            native_setMaxCacheSizeAsync(this.nativeRef, newCacheSize, cacheGenericHandler);
        }
        private native void native_setMaxCacheSizeAsync(long _nativeRef, long newCacheSize, CacheGenericHandler cacheGenericHandler);

        @Override
        public final long maxCacheSize()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_maxCacheSize(this.nativeRef);
        }
        private native long native_maxCacheSize(long _nativeRef);

        @Override
        public final long currentCacheSize()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_currentCacheSize(this.nativeRef);
        }
        private native long native_currentCacheSize(long _nativeRef);

        @Override
        public final void put(String cacheKey, byte[] blob, CacheBlobPutOptions options)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_put(this.nativeRef, cacheKey, blob, options);
        }
        private native void native_put(long _nativeRef, String cacheKey, byte[] blob, CacheBlobPutOptions options);

        @Override
        public final CacheBlobRetrieveResult get(String cacheKey)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_get(this.nativeRef, cacheKey);
        }
        private native CacheBlobRetrieveResult native_get(long _nativeRef, String cacheKey);

        @Override
        public final void remove(String cacheKey)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_remove(this.nativeRef, cacheKey);
        }
        private native void native_remove(long _nativeRef, String cacheKey);

        @Override
        public final void putAsync(String cacheKey, byte[] blob, CacheBlobPutOptions options, CacheGenericHandler cacheGenericHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_putAsync(this.nativeRef, cacheKey, blob, options, cacheGenericHandler);
        }
        private native void native_putAsync(long _nativeRef, String cacheKey, byte[] blob, CacheBlobPutOptions options, CacheGenericHandler cacheGenericHandler);

        @Override
        public final void getAsync(String cacheKey, CacheBlobRetrieveHandler cacheBlobRetrieveHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_getAsync(this.nativeRef, cacheKey, cacheBlobRetrieveHandler);
        }
        private native void native_getAsync(long _nativeRef, String cacheKey, CacheBlobRetrieveHandler cacheBlobRetrieveHandler);

        @Override
        public final void removeAsync(String cacheKey, CacheGenericHandler cacheGenericHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeAsync(this.nativeRef, cacheKey, cacheGenericHandler);
        }
        private native void native_removeAsync(long _nativeRef, String cacheKey, CacheGenericHandler cacheGenericHandler);

        @Override
        public final void clear()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clear(this.nativeRef);
        }
        private native void native_clear(long _nativeRef);

        @Override
        public final void clearAsync(CacheGenericHandler cacheGenericHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clearAsync(this.nativeRef, cacheGenericHandler);
        }
        private native void native_clearAsync(long _nativeRef, CacheGenericHandler cacheGenericHandler);
    }
}
