/*
 * Exposes a native annotation object to Java for reading and editing its properties, rendering it
 * and reaching its type-specific extensions. Annotation declares the API, and CppProxy implements
 * each method by asserting that its handle is still live, then forwarding the handle and the
 * arguments to a matching private native method and returning whatever comes back. Nothing is
 * cached or validated in Java, so every getter crosses into native code and every setter hands its
 * argument over unchanged, null included where allowed. The proxy owns the native handle and
 * releases it once, through destroy or finalization.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Annotation {
  /**
   * Static native call that needs no proxy instance: it returns a base Annotation for a free-text
   * extension, and both the argument and the result are marked nullable.
   */
  @Nullable public static native com.pspdfkit.framework.jni.Annotation castToBaseAnnot(@Nullable FreeTextAnnotationExt annot);


  @NonNull public abstract AnnotationType getType();
  /**
   * The page number is a long while the object number below is an int;
   * AnnotationManager.getAnnotation takes the same pair of types to look an annotation up.
   */
  public abstract long getPageNum();
  public abstract int getObjNum();
  /**
   * Reports native state only; Java keeps no dirty flag of its own, and none of the setters below
   * touch one.
   */
  public abstract boolean isDirty();
  public abstract void prepareForSave();
  @Nullable public abstract Color getColor();
  /**
   * Null is accepted and passed through to native code unchanged.
   */
  public abstract void setColor(@Nullable Color color);
  public abstract float getAlpha();
  /**
   * No range check happens in Java; the float reaches native code exactly as given.
   */
  public abstract void setAlpha(float alpha);
  @Nullable public abstract String getContents();
  public abstract void setContents(@Nullable String contents);
  @Nullable public abstract String getRichtext();
  /**
   * Sets the rich text; the parameter keeps the name contents, though it feeds native_setRichtext
   * and not setContents.
   */
  public abstract void setRichtext(@Nullable String contents);
  @Nullable public abstract String getName();
  public abstract void setName(@Nullable String name);
  @Nullable public abstract String getCreator();
  public abstract void setCreator(@Nullable String creator);
  @Nullable public abstract String getSubject();
  public abstract void setSubject(@Nullable String subject);
  @Nullable public abstract Date getCreated();
  public abstract void setCreated(@Nullable Date created);
  @Nullable public abstract Date getModified();
  public abstract void setModified(@Nullable Date modified);
  /**
   * Two boxes are offered: getBoundingBox has a setter, while getBoundingBoxInPage is read-only
   * here, and both are non-null by annotation.
   */
  @NonNull public abstract Rect getBoundingBox();
  public abstract void setBoundingBox(@NonNull Rect bbox);

  @NonNull public abstract Rect getBoundingBoxInPage();
  /**
   * Nullable, unlike the two bounding box getters, though it holds the same Rect type.
   */
  @Nullable public abstract ArrayList<Rect> getRects();

  /**
   * Takes the target bitmap as a long handle, not as a Java object; the page offsets, bitmap size
   * and config are forwarded without any bounds checks in Java.
   */
  public abstract void draw(long bitmap_ref, int page_x_left, int page_y_top, int bm_width, int bm_height, @NonNull AnnotationRenderingConfig config);

  /**
   * Every ext getter is declared nullable, so callers must handle a null result before using the
   * extension.
   */
  @Nullable public abstract FreeTextAnnotationExt extFreeText();
  @Nullable public abstract LinkAnnotationExt extLink();
  @Nullable public abstract NoteAnnotationExt extNote();

  @Nullable public abstract HighlightAnnotationExt extHighlight();
  @Nullable public abstract UnderlineAnnotationExt extUnderline();
  @Nullable public abstract SquigglyAnnotationExt extSquiggly();
  @Nullable public abstract StrikeOutAnnotationExt extStrikeOut();
  @Nullable public abstract InkAnnotationExt extInk();


  /**
   * Holds one native handle and a destroyed flag; each public method checks the flag by assert,
   * then forwards the handle to its native counterpart.
   */
  public static final class CppProxy extends Annotation
  {
    /**
     * Final and never reset, so after destroy it still holds the released handle; only the
     * destroyed flag records the release.
     */
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Private, so no Java code outside this class can construct a proxy; a zero handle is rejected
     * with a RuntimeException before the field is set.
     */
    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    public final void destroy()
    {
      // getAndSet returns the old value, so of two racing callers only the first sees false and
      // calls nativeDestroy; every later call does nothing.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    @Override
    protected final void finalize() throws Throwable
    {
      // Finalization releases the native object for proxies that were never destroyed explicitly;
      // after an explicit destroy, this call does nothing.
      destroy();
      super.finalize();
    }

    @Override
    public final AnnotationType getType()
    {
      // A Java assert, so it is checked only when the JVM runs with assertions enabled; every
      // method below uses the same guard.
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getType(this.nativeRef);
    }
    private native AnnotationType native_getType(long _nativeRef);

    @Override
    public final long getPageNum()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getPageNum(this.nativeRef);
    }
    private native long native_getPageNum(long _nativeRef);

    @Override
    public final int getObjNum()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getObjNum(this.nativeRef);
    }
    private native int native_getObjNum(long _nativeRef);

    @Override
    public final boolean isDirty()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_isDirty(this.nativeRef);
    }
    private native boolean native_isDirty(long _nativeRef);

    @Override
    public final void prepareForSave()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_prepareForSave(this.nativeRef);
    }
    private native void native_prepareForSave(long _nativeRef);

    @Override
    @Nullable
    public final Color getColor()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getColor(this.nativeRef);
    }
    private native Color native_getColor(long _nativeRef);

    @Override
    public final void setColor(@Nullable Color color)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setColor(this.nativeRef,color);
    }
    private native void native_setColor(long _nativeRef, Color color);

    @Override
    public final float getAlpha()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getAlpha(this.nativeRef);
    }
    private native float native_getAlpha(long _nativeRef);

    @Override
    public final void setAlpha(float alpha)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setAlpha(this.nativeRef,alpha);
    }
    private native void native_setAlpha(long _nativeRef, float alpha);

    @Override
    @Nullable
    public final String getContents()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getContents(this.nativeRef);
    }
    private native String native_getContents(long _nativeRef);

    @Override
    public final void setContents(@Nullable String contents)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setContents(this.nativeRef,contents);
    }
    private native void native_setContents(long _nativeRef, String contents);

    @Override
    @Nullable
    public final String getRichtext()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getRichtext(this.nativeRef);
    }
    private native String native_getRichtext(long _nativeRef);

    @Override
    public final void setRichtext(@Nullable String contents)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setRichtext(this.nativeRef,contents);
    }
    private native void native_setRichtext(long _nativeRef, String contents);

    @Override
    @Nullable
    public final String getName()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getName(this.nativeRef);
    }
    private native String native_getName(long _nativeRef);

    @Override
    public final void setName(@Nullable String name)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setName(this.nativeRef,name);
    }
    private native void native_setName(long _nativeRef, String name);

    @Override
    @Nullable
    public final String getCreator()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getCreator(this.nativeRef);
    }
    private native String native_getCreator(long _nativeRef);

    @Override
    public final void setCreator(@Nullable String creator)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setCreator(this.nativeRef,creator);
    }
    private native void native_setCreator(long _nativeRef, String creator);

    @Override
    @Nullable
    public final String getSubject()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getSubject(this.nativeRef);
    }
    private native String native_getSubject(long _nativeRef);

    @Override
    public final void setSubject(@Nullable String subject)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setSubject(this.nativeRef,subject);
    }
    private native void native_setSubject(long _nativeRef, String subject);

    /**
     * Dates cross into and out of native code as java.util.Date objects, and null is allowed in
     * both directions.
     */
    @Override
    @Nullable
    public final Date getCreated()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getCreated(this.nativeRef);
    }
    private native Date native_getCreated(long _nativeRef);

    @Override
    public final void setCreated(@Nullable Date created)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setCreated(this.nativeRef,created);
    }
    private native void native_setCreated(long _nativeRef, Date created);

    @Override
    @Nullable
    public final Date getModified()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getModified(this.nativeRef);
    }
    private native Date native_getModified(long _nativeRef);

    @Override
    public final void setModified(@Nullable Date modified)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setModified(this.nativeRef,modified);
    }
    private native void native_setModified(long _nativeRef, Date modified);

    @Override
    @NonNull
    public final Rect getBoundingBox()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getBoundingBox(this.nativeRef);
    }
    private native Rect native_getBoundingBox(long _nativeRef);

    @Override
    public final void setBoundingBox(@NonNull Rect bbox)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      native_setBoundingBox(this.nativeRef,bbox);
    }
    private native void native_setBoundingBox(long _nativeRef, Rect bbox);

    @Override
    @NonNull
    public final Rect getBoundingBoxInPage()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getBoundingBoxInPage(this.nativeRef);
    }
    private native Rect native_getBoundingBoxInPage(long _nativeRef);

    @Override
    @Nullable
    public final ArrayList<Rect> getRects()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getRects(this.nativeRef);
    }
    private native ArrayList<Rect> native_getRects(long _nativeRef);

    @Override
    public final void draw(long bitmap_ref, int page_x_left, int page_y_top, int bm_width, int bm_height, @NonNull AnnotationRenderingConfig config)
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      // The handle always comes first, followed by the caller's six values in their declared
      // order.
      native_draw(this.nativeRef,bitmap_ref,page_x_left,page_y_top,bm_width,bm_height,config);
    }
    private native void native_draw(long _nativeRef, long bitmap_ref, int page_x_left, int page_y_top, int bm_width, int bm_height, AnnotationRenderingConfig config);

    @Override
    @Nullable
    public final FreeTextAnnotationExt extFreeText()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extFreeText(this.nativeRef);
    }
    private native FreeTextAnnotationExt native_extFreeText(long _nativeRef);

    @Override
    @Nullable
    public final LinkAnnotationExt extLink()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extLink(this.nativeRef);
    }
    private native LinkAnnotationExt native_extLink(long _nativeRef);

    @Override
    @Nullable
    public final NoteAnnotationExt extNote()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extNote(this.nativeRef);
    }
    private native NoteAnnotationExt native_extNote(long _nativeRef);

    @Override
    @Nullable
    public final HighlightAnnotationExt extHighlight()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extHighlight(this.nativeRef);
    }
    private native HighlightAnnotationExt native_extHighlight(long _nativeRef);

    @Override
    @Nullable
    public final UnderlineAnnotationExt extUnderline()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extUnderline(this.nativeRef);
    }
    private native UnderlineAnnotationExt native_extUnderline(long _nativeRef);

    @Override
    @Nullable
    public final SquigglyAnnotationExt extSquiggly()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extSquiggly(this.nativeRef);
    }
    private native SquigglyAnnotationExt native_extSquiggly(long _nativeRef);

    @Override
    @Nullable
    public final StrikeOutAnnotationExt extStrikeOut()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extStrikeOut(this.nativeRef);
    }
    private native StrikeOutAnnotationExt native_extStrikeOut(long _nativeRef);

    @Override
    @Nullable
    public final InkAnnotationExt extInk()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extInk(this.nativeRef);
    }
    private native InkAnnotationExt native_extInk(long _nativeRef);

    /**
     * Called only from destroy, whose flag limits it to a single call per handle.
     */
    private native void nativeDestroy(long nativeRef);
  }
}
