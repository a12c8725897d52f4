/*
 * Stands in for the native PDF engine: an annotation of a page, read and rendered with Apache
 * PDFBox. Written from the callers of Annotation.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * An annotation of a page. Its type, bounds and link action are read when it is created, so they
 * may be used outside PdfMutex and after the annotation manager is gone.
 */
final class PdfBoxAnnotation extends Annotation {
    @NonNull private final AnnotationType type;
    @NonNull private final Rect boundingBoxInPage;
    @Nullable private final LinkAnnotationExt link;

    PdfBoxAnnotation(@NonNull Page page, @NonNull PDAnnotation annotation) throws IOException {
        this.type = typeOf(annotation.getSubtype());
        this.boundingBoxInPage = page.toPageSpace(rectangle(annotation));
        if (annotation instanceof PDAnnotationLink) {
            final PDAnnotationLink pdLink = (PDAnnotationLink) annotation;
            link = new LinkAnnotationExt(PdfBoxAction.create(pdLink.getAction(), pdLink.getDestination(), page.mDocument, page.mSource));
        } else {
            link = null;
        }
    }

    /**
     * The PDF subtypes match the constants in upper case, except for Text, FileAttachment and 3D.
     */
    @NonNull
    private static AnnotationType typeOf(@Nullable String subtype) {
        if ("Text".equals(subtype)) return AnnotationType.NOTE;
        if ("FileAttachment".equals(subtype)) return AnnotationType.FILE;
        if ("3D".equals(subtype)) return AnnotationType.TYPE3D;
        try {
            return AnnotationType.valueOf(String.valueOf(subtype).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return AnnotationType.UNDEFINED;
        }
    }

    @NonNull
    private static PDRectangle rectangle(@NonNull PDAnnotation annotation) {
        final PDRectangle rectangle = annotation.getRectangle();
        return rectangle == null ? new PDRectangle(0, 0) : rectangle;
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return type;
    }

    /**
     * The bounding box in page space.
     */
    @NonNull
    @Override
    public Rect getBoundingBoxInPage() {
        return boundingBoxInPage;
    }

    @Nullable
    @Override
    public LinkAnnotationExt extLink() {
        return link;
    }

    // The library calls none of the members below; the stand-in doesn't serve them.

    @Override public long getPageNum() { throw notServed(); }
    @Override public int getObjNum() { throw notServed(); }
    @Override public boolean isDirty() { throw notServed(); }
    @Override public void prepareForSave() { throw notServed(); }
    @Override public Color getColor() { throw notServed(); }
    @Override public void setColor(@Nullable Color color) { throw notServed(); }
    @Override public float getAlpha() { throw notServed(); }
    @Override public void setAlpha(float alpha) { throw notServed(); }
    @Override public String getContents() { throw notServed(); }
    @Override public void setContents(@Nullable String contents) { throw notServed(); }
    @Override public String getRichtext() { throw notServed(); }
    @Override public void setRichtext(@Nullable String contents) { throw notServed(); }
    @Override public String getName() { throw notServed(); }
    @Override public void setName(@Nullable String name) { throw notServed(); }
    @Override public String getCreator() { throw notServed(); }
    @Override public void setCreator(@Nullable String creator) { throw notServed(); }
    @Override public String getSubject() { throw notServed(); }
    @Override public void setSubject(@Nullable String subject) { throw notServed(); }
    @Override public Date getCreated() { throw notServed(); }
    @Override public void setCreated(@Nullable Date created) { throw notServed(); }
    @Override public Date getModified() { throw notServed(); }
    @Override public void setModified(@Nullable Date modified) { throw notServed(); }
    @NonNull @Override public Rect getBoundingBox() { throw notServed(); }
    @Override public void setBoundingBox(@NonNull Rect bbox) { throw notServed(); }
    @Override public ArrayList<Rect> getRects() { throw notServed(); }
    @Override public void draw(long bitmap_ref, int page_x_left, int page_y_top, int bm_width, int bm_height, @NonNull AnnotationRenderingConfig config) { throw notServed(); }
    @Override public FreeTextAnnotationExt extFreeText() { throw notServed(); }
    @Override public NoteAnnotationExt extNote() { throw notServed(); }
    @Override public HighlightAnnotationExt extHighlight() { throw notServed(); }
    @Override public UnderlineAnnotationExt extUnderline() { throw notServed(); }
    @Override public SquigglyAnnotationExt extSquiggly() { throw notServed(); }
    @Override public StrikeOutAnnotationExt extStrikeOut() { throw notServed(); }
    @Override public InkAnnotationExt extInk() { throw notServed(); }

    /*package*/ static UnsupportedOperationException notServed() {
        return new UnsupportedOperationException("Not served by the engine stand-in.");
    }
}
