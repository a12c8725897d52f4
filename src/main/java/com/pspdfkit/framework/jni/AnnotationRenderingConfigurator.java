/*
 * Gives static access to the default annotation rendering config; its proxy only manages a native
 * handle's lifetime and adds no instance methods.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnnotationRenderingConfigurator {
  /**
   * A static native call, so it works without any proxy instance; the result is non-null by
   * annotation and can be passed to Annotation.draw.
   */
  @NonNull public static native com.pspdfkit.framework.jni.AnnotationRenderingConfig getDefaultConfig();


  public static final class CppProxy extends AnnotationRenderingConfigurator
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    public final void destroy()
    {
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    @Override
    protected final void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    private native void nativeDestroy(long nativeRef);
  }
}
