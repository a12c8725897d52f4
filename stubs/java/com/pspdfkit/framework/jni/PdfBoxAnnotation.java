/*
 * Stands in for the native PDF engine: an annotation of a page, read and rendered with Apache
 * PDFBox. Written from the callers of Annotation.
 */
package com.pspdfkit.framework.jni;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An annotation of a page. Its type, bounds and link action are read when it is created, so they
 * may be used outside PdfMutex and after the annotation manager is gone.
 */
final class PdfBoxAnnotation extends Annotation {
    /*package*/ @NonNull final Page page;
    /*package*/ @NonNull final PDAnnotation annotation;
    private final int objNum;
    @NonNull private final AnnotationType type;
    @NonNull private Rect boundingBoxInPage;
    @Nullable private final LinkAnnotationExt link;
    private boolean dirty = false;

    PdfBoxAnnotation(@NonNull Page page, @NonNull PDAnnotation annotation, int objNum) throws IOException {
        this.page = page;
        this.annotation = annotation;
        this.objNum = objNum;
        this.type = typeOf(annotation.getSubtype());
        this.boundingBoxInPage = page.toPageSpace(rectangle());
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
    private PDRectangle rectangle() {
        final PDRectangle rectangle = annotation.getRectangle();
        return rectangle == null ? new PDRectangle(0, 0) : rectangle;
    }

    /**
     * Renders only this annotation's appearance, its bounding box scaled to width x height pixels
     * with its top-left corner at (x, y) in the bitmap.
     */
    /*package*/ void render(@NonNull Bitmap bitmap, int x, int y, int width, int height) {
        final PDFRenderer renderer = new PDFRenderer(page.mSource) {
            @Override
            protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                final PageDrawer drawer = new PageDrawer(parameters) {
                    private boolean inPageContent = false;

                    @Override
                    public void processPage(PDPage page) throws IOException {
                        inPageContent = true;
                        super.processPage(page);
                        inPageContent = false;
                    }

                    @Override
                    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                        // The page content is left out; the annotation's appearance is drawn.
                        if (!inPageContent) {
                            super.processOperator(operator, operands);
                        }
                    }
                };
                drawer.setAnnotationFilter(new AnnotationFilter() {
                    @Override
                    public boolean accept(PDAnnotation other) {
                        return other.getCOSObject() == annotation.getCOSObject();
                    }
                });
                return drawer;
            }
        };
        final Rect box = boundingBoxInPage;
        final float scaleX = width / (box.mRight - box.mLeft);
        final float scaleY = height / (box.mTop - box.mBottom);
        page.render(renderer, bitmap, Math.round(x - box.mLeft * scaleX), Math.round(y - (page.mSize.getHeight() - box.mTop) * scaleY),
                Math.round(page.mSize.getWidth() * scaleX), Math.round(page.mSize.getHeight() * scaleY));
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return type;
    }

    /**
     * The index of the page in the whole document.
     */
    @Override
    public long getPageNum() {
        return page.mPageIndex;
    }

    /**
     * The PDF object number, or 0 for an annotation written directly into the page.
     */
    @Override
    public int getObjNum() {
        return objNum;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Builds the appearance from the changed properties.
     */
    @Override
    public void prepareForSave() {
        annotation.constructAppearances(page.mSource);
        dirty = false;
    }

    @Nullable
    @Override
    public Color getColor() {
        final PDColor color = annotation.getColor();
        try {
            return color == null ? null : Color.of(color);
        } catch (IOException e) {
            throw new RuntimeException("Could not read the annotation color: " + e.getMessage(), e);
        }
    }

    @Override
    public void setColor(@Nullable Color color) {
        if (color == null) {
            annotation.getCOSObject().removeItem(COSName.C);
        } else {
            final int value = color.getAarrggbbValue();
            annotation.setColor(new PDColor(new float[] { ((value >> 16) & 0xFF) / 255f, ((value >> 8) & 0xFF) / 255f, (value & 0xFF) / 255f }, PDDeviceRGB.INSTANCE));
        }
        dirty = true;
    }

    @Override
    public float getAlpha() {
        return annotation.getCOSObject().getFloat(COSName.CA, 1f);
    }

    @Override
    public void setAlpha(float alpha) {
        annotation.getCOSObject().setFloat(COSName.CA, alpha);
        dirty = true;
    }

    @Nullable
    @Override
    public String getContents() {
        return annotation.getContents();
    }

    @Override
    public void setContents(@Nullable String contents) {
        annotation.setContents(contents);
        dirty = true;
    }

    @Nullable
    @Override
    public String getRichtext() {
        return annotation.getCOSObject().getString(COSName.RC);
    }

    @Override
    public void setRichtext(@Nullable String contents) {
        annotation.getCOSObject().setString(COSName.RC, contents);
        dirty = true;
    }

    @Nullable
    @Override
    public String getName() {
        return annotation.getAnnotationName();
    }

    @Override
    public void setName(@Nullable String name) {
        annotation.setAnnotationName(name);
        dirty = true;
    }

    @Nullable
    @Override
    public String getCreator() {
        return annotation.getCOSObject().getString(COSName.T);
    }

    @Override
    public void setCreator(@Nullable String creator) {
        annotation.getCOSObject().setString(COSName.T, creator);
        dirty = true;
    }

    @Nullable
    @Override
    public String getSubject() {
        return annotation.getCOSObject().getString(COSName.SUBJ);
    }

    @Override
    public void setSubject(@Nullable String subject) {
        annotation.getCOSObject().setString(COSName.SUBJ, subject);
        dirty = true;
    }

    @Nullable
    @Override
    public Date getCreated() {
        return toDate(annotation.getCOSObject().getDate(COSName.CREATION_DATE));
    }

    @Override
    public void setCreated(@Nullable Date created) {
        annotation.getCOSObject().setDate(COSName.CREATION_DATE, toCalendar(created));
        dirty = true;
    }

    @Nullable
    @Override
    public Date getModified() {
        return toDate(annotation.getCOSObject().getDate(COSName.M));
    }

    @Override
    public void setModified(@Nullable Date modified) {
        annotation.getCOSObject().setDate(COSName.M, toCalendar(modified));
        dirty = true;
    }

    @Nullable
    private static Date toDate(@Nullable Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }

    @Nullable
    private static Calendar toCalendar(@Nullable Date date) {
        if (date == null) return null;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The bounding box in PDF user space, as written in the document.
     */
    @NonNull
    @Override
    public Rect getBoundingBox() {
        final PDRectangle rectangle = rectangle();
        return new Rect(rectangle.getLowerLeftX(), rectangle.getUpperRightY(), rectangle.getUpperRightX(), rectangle.getLowerLeftY());
    }

    @Override
    public void setBoundingBox(@NonNull Rect bbox) {
        annotation.setRectangle(new PDRectangle(bbox.mLeft, bbox.mBottom, bbox.mRight - bbox.mLeft, bbox.mTop - bbox.mBottom));
        boundingBoxInPage = page.toPageSpace(rectangle());
        dirty = true;
    }

    /**
     * The bounding box in page space.
     */
    @NonNull
    @Override
    public Rect getBoundingBoxInPage() {
        return boundingBoxInPage;
    }

    /**
     * The marked text's boxes in page space, one per quadrilateral; null for annotations that
     * don't mark text.
     */
    @Nullable
    @Override
    public ArrayList<Rect> getRects() {
        final float[] quads = annotation instanceof PDAnnotationTextMarkup ? ((PDAnnotationTextMarkup) annotation).getQuadPoints() : null;
        if (quads == null) {
            return null;
        }
        final ArrayList<Rect> rects = new ArrayList<>();
        for (int i = 0; i + 7 < quads.length; i += 8) {
            float left = quads[i], right = quads[i], bottom = quads[i + 1], top = quads[i + 1];
            for (int j = i + 2; j < i + 8; j += 2) {
                left = Math.min(left, quads[j]);
                right = Math.max(right, quads[j]);
                bottom = Math.min(bottom, quads[j + 1]);
                top = Math.max(top, quads[j + 1]);
            }
            rects.add(page.toPageSpace(new PDRectangle(left, bottom, right - left, top - bottom)));
        }
        return rects;
    }

    /**
     * Drawing into a raw bitmap handle needs the native engine; the stand-in renders through
     * PSPDFKitNative.renderAnnotationToBitmap.
     */
    @Override
    public void draw(long bitmap_ref, int page_x_left, int page_y_top, int bm_width, int bm_height, @NonNull AnnotationRenderingConfig config) {
        throw new UnsupportedOperationException("The engine stand-in cannot draw into a raw bitmap handle.");
    }

    @Nullable
    @Override
    public FreeTextAnnotationExt extFreeText() {
        return type == AnnotationType.FREETEXT ? new FreeTextAnnotationExt() : null;
    }

    @Nullable
    @Override
    public LinkAnnotationExt extLink() {
        return link;
    }

    @Nullable
    @Override
    public NoteAnnotationExt extNote() {
        return type == AnnotationType.NOTE ? new NoteAnnotationExt() : null;
    }

    @Nullable
    @Override
    public HighlightAnnotationExt extHighlight() {
        return type == AnnotationType.HIGHLIGHT ? new HighlightAnnotationExt() : null;
    }

    @Nullable
    @Override
    public UnderlineAnnotationExt extUnderline() {
        return type == AnnotationType.UNDERLINE ? new UnderlineAnnotationExt() { } : null;
    }

    @Nullable
    @Override
    public SquigglyAnnotationExt extSquiggly() {
        return type == AnnotationType.SQUIGGLY ? new SquigglyAnnotationExt() : null;
    }

    @Nullable
    @Override
    public StrikeOutAnnotationExt extStrikeOut() {
        return type == AnnotationType.STRIKEOUT ? new StrikeOutAnnotationExt() : null;
    }

    @Nullable
    @Override
    public InkAnnotationExt extInk() {
        return type == AnnotationType.INK ? new InkAnnotationExt() : null;
    }
}
