/*
 * Exposes a native annotation manager. It lists annotation providers and fetches annotations for a
 * page: all of them, those filtered by type, or a single one by page and object number. It also
 * adds or removes annotations in batches. CppProxy asserts that its handle is live, forwards each
 * call with that handle, and releases the handle at most once through destroy or finalization.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnnotationManager {
  @NonNull public abstract ArrayList<AnnotationProvider> getAnnotationsProviders();
  @NonNull public abstract ArrayList<Annotation> getAnnotationsForPage(long pageNum);
  /**
   * The filtered variant takes a list of AnnotationType values and hands it to native code
   * unchanged; both page queries are non-null by annotation.
   */
  @NonNull public abstract ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, @NonNull ArrayList<AnnotationType> types);
  /**
   * Keyed by the same long page number and int object number that Annotation.getPageNum and
   * getObjNum return; the result is nullable.
   */
  @Nullable public abstract Annotation getAnnotation(long pageNumber, int objNum);

  /**
   * Add and remove take whole lists, passed to native code as given; neither returns a result, so
   * Java gets no count of what changed.
   */
  public abstract void addAnnotations(@NonNull ArrayList<Annotation> annotations);
  public abstract void removeAnnotations(@NonNull ArrayList<Annotation> annotations);


  public static final class CppProxy extends AnnotationManager
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      // A zero handle is refused before any field is set, so every proxy holds a nonzero handle.
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    public final void destroy()
    {
      // Only the first caller to flip the flag reaches nativeDestroy.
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
    public final ArrayList<AnnotationProvider> getAnnotationsProviders()
    {
      // An assert-only guard, active only when assertions are enabled.
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getAnnotationsProviders(this.nativeRef);
    }
    private native ArrayList<AnnotationProvider> native_getAnnotationsProviders(long _nativeRef);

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
    @Nullable
    public final Annotation getAnnotation(long pageNumber, int objNum)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getAnnotation(this.nativeRef,pageNumber,objNum);
    }
    private native Annotation native_getAnnotation(long _nativeRef, long pageNumber, int objNum);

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

    private native void nativeDestroy(long nativeRef);
  }
}
