/*
 * Exposes a native annotation source. It offers the same page queries and batch add and remove as
 * AnnotationManager, plus saveAnnotations, but has no single-annotation lookup. CppProxy owns the
 * native handle and asserts before each call that the handle is still live. It forwards the handle
 * with the arguments to a private native method, and frees the handle once through destroy or
 * finalization.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnnotationProvider {
  @NonNull public abstract ArrayList<Annotation> getAnnotationsForPage(long pageNum);
  /**
   * Filters by the given AnnotationType list, which goes to native code unchanged.
   */
  @NonNull public abstract ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, @NonNull ArrayList<AnnotationType> types);

  public abstract void addAnnotations(@NonNull ArrayList<Annotation> annotations);
  public abstract void removeAnnotations(@NonNull ArrayList<Annotation> annotations);

  /**
   * Takes no arguments and returns nothing; it is a plain native call on this provider's handle.
   */
  public abstract void saveAnnotations();

  public static final class CppProxy extends AnnotationProvider
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Only code inside this class can call the constructor, and a zero handle raises a
     * RuntimeException.
     */
    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    public final void destroy()
    {
      // getAndSet lets one caller through, so repeated destroy calls or a later finalize never
      // free the handle twice.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    @Override
    protected final void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    @NonNull
    public final ArrayList<Annotation> getAnnotationsForPage(long pageNum)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getAnnotationsForPage(this.nativeRef,pageNum);
    }
    private native ArrayList<Annotation> native_getAnnotationsForPage(long _nativeRef, long pageNum);

    @Override
    @NonNull
    public final ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, @NonNull ArrayList<AnnotationType> types)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getAnnotationsWithTypesForPage(this.nativeRef,pageNum,types);
    }
    private native ArrayList<Annotation> native_getAnnotationsWithTypesForPage(long _nativeRef, long pageNum, ArrayList<AnnotationType> types);

    @Override
    public final void addAnnotations(@NonNull ArrayList<Annotation> annotations)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_addAnnotations(this.nativeRef,annotations);
    }
    private native void native_addAnnotations(long _nativeRef, ArrayList<Annotation> annotations);

    @Override
    public final void removeAnnotations(@NonNull ArrayList<Annotation> annotations)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_removeAnnotations(this.nativeRef,annotations);
    }
    private native void native_removeAnnotations(long _nativeRef, ArrayList<Annotation> annotations);

    @Override
    public final void saveAnnotations()
    {
      // The liveness check is an assert, so it runs only with assertions enabled.
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_saveAnnotations(this.nativeRef);
    }
    private native void native_saveAnnotations(long _nativeRef);

    private native void nativeDestroy(long nativeRef);
  }
}
