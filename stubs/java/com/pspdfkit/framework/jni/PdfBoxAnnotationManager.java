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
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
     * The stand-in keeps the annotations in the documents themselves and has no other providers.
     */
    @NonNull
    @Override
    public ArrayList<AnnotationProvider> getAnnotationsProviders() {
        return new ArrayList<>();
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
                final COSBase entry = array.get(i);
                final COSBase object = array.getObject(i);
                if (object instanceof COSDictionary) {
                    final int objNum = entry instanceof COSObject ? (int) ((COSObject) entry).getObjectNumber() : 0;
                    annotations.add(new PdfBoxAnnotation(page, PDAnnotation.createAnnotation(object), objNum));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read the annotations of page " + pageNum + ": " + e.getMessage(), e);
        }
        return annotations;
    }

    @NonNull
    @Override
    public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, @NonNull ArrayList<AnnotationType> types) {
        final ArrayList<Annotation> annotations = getAnnotationsForPage(pageNum);
        for (Iterator<Annotation> iterator = annotations.iterator(); iterator.hasNext(); ) {
            if (!types.contains(iterator.next().getType())) {
                iterator.remove();
            }
        }
        return annotations;
    }

    @Nullable
    @Override
    public Annotation getAnnotation(long pageNumber, int objNum) {
        for (Annotation annotation : getAnnotationsForPage(pageNumber)) {
            if (annotation.getObjNum() == objNum) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Adds annotations of this stand-in to the pages they belong to.
     */
    @Override
    public void addAnnotations(@NonNull ArrayList<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            final PdfBoxAnnotation pdfBoxAnnotation = (PdfBoxAnnotation) annotation;
            final PDPage page = pdfBoxAnnotation.page.mPage;
            final List<PDAnnotation> pageAnnotations = pageAnnotations(page);
            pageAnnotations.add(pdfBoxAnnotation.annotation);
            page.setAnnotations(pageAnnotations);
        }
    }

    @Override
    public void removeAnnotations(@NonNull ArrayList<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            final PdfBoxAnnotation pdfBoxAnnotation = (PdfBoxAnnotation) annotation;
            final PDPage page = pdfBoxAnnotation.page.mPage;
            final List<PDAnnotation> pageAnnotations = pageAnnotations(page);
            for (Iterator<PDAnnotation> iterator = pageAnnotations.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getCOSObject() == pdfBoxAnnotation.annotation.getCOSObject()) {
                    iterator.remove();
                }
            }
            page.setAnnotations(pageAnnotations);
        }
    }

    @NonNull
    private static List<PDAnnotation> pageAnnotations(@NonNull PDPage page) {
        try {
            return new ArrayList<>(page.getAnnotations());
        } catch (IOException e) {
            throw new RuntimeException("Could not read the annotations of a page: " + e.getMessage(), e);
        }
    }
}
