/*
 * Stands in for the native PDF engine: the annotations of a document, read with Apache PDFBox.
 * Written from the callers of AnnotationManager.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The annotations of a document's pages. The annotations it hands out stay usable after it is
 * gone.
 */
final class PdfBoxAnnotationManager extends AnnotationManager {
    @NonNull private final Document.CppProxy document;

    PdfBoxAnnotationManager(@NonNull Document.CppProxy document) {
        this.document = document;
    }

    /**
     * The annotations of a page, in the order of the page's Annots array.
     */
    @NonNull
    @Override
    public ArrayList<Annotation> getAnnotationsForPage(long pageNum) {
        final Page page = document.getPage((int) pageNum);
        final ArrayList<Annotation> annotations = new ArrayList<>();
        final COSBase annots = page.mPage.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (!(annots instanceof COSArray)) {
            return annotations;
        }
        final COSArray array = (COSArray) annots;
        try {
            for (int i = 0; i < array.size(); i++) {
                final COSBase object = array.getObject(i);
                if (object instanceof COSDictionary) {
                    annotations.add(new PdfBoxAnnotation(page, PDAnnotation.createAnnotation(object)));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read the annotations of page " + pageNum + ": " + e.getMessage(), e);
        }
        return annotations;
    }

    // The library calls none of the members below; the stand-in doesn't serve them.

    @NonNull @Override public ArrayList<AnnotationProvider> getAnnotationsProviders() { throw PdfBoxAnnotation.notServed(); }
    @NonNull @Override public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, @NonNull ArrayList<AnnotationType> types) { throw PdfBoxAnnotation.notServed(); }
    @Override public Annotation getAnnotation(long pageNumber, int objNum) { throw PdfBoxAnnotation.notServed(); }
    @Override public void addAnnotations(@NonNull ArrayList<Annotation> annotations) { throw PdfBoxAnnotation.notServed(); }
    @Override public void removeAnnotations(@NonNull ArrayList<Annotation> annotations) { throw PdfBoxAnnotation.notServed(); }
}
