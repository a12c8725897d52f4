/*
 * Wraps a PdfDocumentModel and checks page indices before passing text, geometry, annotation, size
 * and rendering requests to it. Every method that takes a page number throws
 * IllegalArgumentException unless the number is in 0 to getPageCount()-1. Metadata and outline are
 * read straight from model fields. Rendering builds an RxJava Observable that creates or reuses
 * the target bitmap lazily and picks one of three render paths from the PageRenderConfiguration.
 * The blocking renderPageToBitmap subscribes to that Observable and waits for one bitmap.
 */
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.framework.annotations.AnnotationLoader;
import com.pspdfkit.framework.document.DocumentPageRenderer;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.model.PdfDocumentModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class PSPDFDocument {

    /**
     * Only way to construct an instance; the model is wrapped without a copy or a null check.
     */
    public static PSPDFDocument createFromInternalDocument(PdfDocumentModel document) {
        return new PSPDFDocument(document);
    }

    /**
     * Builder defaults shared by the overloads that take no configuration.
     */
    private static final PageRenderConfiguration DEFAULT_RENDER_CONFIGURATION = new PageRenderConfiguration.Builder().build();

    private final PdfDocumentModel internalDocument;

    private PSPDFDocument(PdfDocumentModel document) {
        this.internalDocument = document;
    }

    /**
     * Hands out the wrapped model itself, so calls made on it bypass the page checks here.
     */
    public PdfDocumentModel getInternal() {
        return internalDocument;
    }

    public int getPageCount() {
        return this.internalDocument.getPageCount();
    }

    public void close() {
        this.internalDocument.close();
    }

    public PSPDFDocumentMetadata getMetadata() {
        return getInternal().metadata;
    }

    public String getPageText(int pageNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return this.internalDocument.getText(pageNr);
    }

    /**
     * Only the page index is checked; firstCharNr and lastCharNr go to the model unchecked.
     */
    public String getPageText(int pageNr, int firstCharNr, int lastCharNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return this.internalDocument.getTextForRange(pageNr, firstCharNr, lastCharNr);
    }

    public int getPageTextLength(int pageNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return this.internalDocument.getCharCount(pageNr);
    }

    /**
     * Collects the loader's Observable into a list and blocks the calling thread until it
     * completes; an error from the stream is thrown here as a runtime exception.
     */
    public List<Annotation> getPageAnnotations(int pageNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return AnnotationLoader.loadAnnotations(internalDocument, pageNr).toList().toBlocking().single();
    }

    /**
     * Returns the model's own list field rather than a copy.
     */
    @NonNull
    public List<OutlineElement> getOutline() {
        return internalDocument.outline;
    }

    /**
     * Converts each native rect from the model's range query to a RectF, keeping its order, and
     * returns them in a new list.
     */
    public List<RectF> getPageTextRects(int pageNr, int firstCharNr, int lastCharNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        final List<RectF> rects = new ArrayList<>();
        for (final Rect rect : getInternal().getTextRectsForRange(pageNr, firstCharNr, lastCharNr).getRects()) {
            rects.add(Converters.nativeRectToRectF(rect));
        }
        return rects;
    }

    public int getCharIndexAt(int pageNr, float x, float y) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return getInternal().getCharIndexAt(pageNr, x, y);
    }

    public PageSize getPageSize(int pageNr) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return this.internalDocument.getPageSize(pageNr);
    }

    public Bitmap renderPageToBitmap(@NonNull final Context context, final int pageNr, final int width, final int height) {
        return renderPageToBitmap(context, pageNr, width, height, DEFAULT_RENDER_CONFIGURATION);
    }

    public Bitmap renderPageToBitmap(@NonNull final Context context, final int pageNr, final int width, final int height, @NonNull final PageRenderConfiguration configuration) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        // single() blocks the calling thread. When it throws a RuntimeException whose cause is an
        // IllegalArgumentException, that cause is rethrown, so callers get the argument error
        // itself. Any other RuntimeException passes through unchanged.
        try {
            return renderPageToBitmapAsync(context, pageNr, width, height, configuration).toBlocking().single();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    public Observable<Bitmap> renderPageToBitmapAsync(@NonNull final Context context, final int pageNr, final int width, final int height) {
        return renderPageToBitmapAsync(context, pageNr, width, height, DEFAULT_RENDER_CONFIGURATION);
    }

    public Observable<Bitmap> renderPageToBitmapAsync(@NonNull final Context context, final int pageNr, final int width, final int height, @NonNull final PageRenderConfiguration configuration) {
        if (pageNr < 0 || pageNr >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        // A reused bitmap must match the request exactly: asking for 800x600 with an 800x601
        // bitmap throws here, before any Observable is built.
        if (configuration.reuseBitmap != null && (configuration.reuseBitmap.getWidth() != width || configuration.reuseBitmap.getHeight() != height)) {
            throw new IllegalArgumentException("Reusable bitmap has to be the same size as passed width and height.");
        }

        // defer postpones allocation until subscription, so each subscriber gets a fresh ARGB_8888
        // bitmap, while a configured reuseBitmap is the same object for every subscriber.
        Observable<Bitmap> bitmap = Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                if (configuration.reuseBitmap == null) {
                    return Observable.just(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                }
                return Observable.just(configuration.reuseBitmap);
            }
        });

        // Region rendering wins over useCache and passes the configured region offsets and
        // full-page dimensions instead of the bitmap size.
        if (configuration.renderRegion) {
            return DocumentPageRenderer.renderTile(getInternal(), pageNr, configuration.paperColor, bitmap, configuration.regionX, configuration.regionY, configuration.regionFullPageWidth, configuration.regionFullPageHeight, configuration.invertColors, configuration.toGrayscale);
        } else if (configuration.useCache) {
            return bitmap.flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(Bitmap bitmap) {
                    return DocumentPageRenderer.renderHighPriority(context, getInternal(), pageNr, bitmap, configuration.paperColor, configuration.invertColors, configuration.toGrayscale);
                }
            });
        } else {
            // Without region or cache, the whole page is rendered as a tile at offset 0,0, with
            // the requested width and height as the full-page size.
            return DocumentPageRenderer.renderTile(getInternal(), pageNr, configuration.paperColor, bitmap, 0, 0, width, height, configuration.invertColors, configuration.toGrayscale);
        }
    }

}
