/*
 * Declares an abstract URI action whose subclass CppProxy holds a nonzero native handle and
 * forwards getURI to a native call with it. The handle is freed at most once, by an explicit
 * destroy() or by finalization, and getURI must not be called after that.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class URIActionExt {
    @NonNull
    public abstract String getURI();

    public static final class CppProxy extends URIActionExt {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        
        private final long nativeRef;
        
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        
        private native void nativeDestroy(long nativeRef);
        public void destroy() {
            // getAndSet returns the earlier flag, so only the first of several destroy or finalize
            // calls frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }
        
        @Override
        public String getURI()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getURI(this.nativeRef);
        }
        private native String native_getURI(long _nativeRef);
    }
}
