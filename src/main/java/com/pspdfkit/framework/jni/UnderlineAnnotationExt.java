/*
 * Wraps a native underline annotation handle in CppProxy, which offers nothing beyond freeing it.
 * A zero handle is rejected at construction, and the AtomicBoolean lets destroy() and finalization
 * free the native object at most once.
 */
package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UnderlineAnnotationExt {
    public static final class CppProxy extends UnderlineAnnotationExt {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        
        private final long nativeRef;
        
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        
        private native void nativeDestroy(long nativeRef);
        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }
    }
}
