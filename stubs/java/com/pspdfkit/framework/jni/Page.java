/*
 * Stands in for the native PDF engine: a page of an open document. Written from its callers; the
 * work is handed on to Apache PDFBox.
 */
package com.pspdfkit.framework.jni;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A page, with the mapping from PDF user space to page space: PDF points of the crop box with the
 * page rotation applied, origin bottom-left, y up.
 */
public final class Page {
    /** Pages whose raw pointer was handed out and that are not closed yet, by pointer. */
    private static final Map<Long, Page> openPages = new ConcurrentHashMap<>();
    private static final AtomicLong lastPointer = new AtomicLong();

    /*package*/ @NonNull final Document.CppProxy mDocument;
    /*package*/ @NonNull final PDDocument mSource;
    /*package*/ @NonNull final PDPage mPage;
    /*package*/ final int mIndexInSource;
    /** The index in the whole document. */
    /*package*/ final int mPageIndex;
    /*package*/ @NonNull final Size mSize;
    @NonNull private final PDFRenderer renderer;
    @NonNull private final PDRectangle cropBox;
    private final int rotation;
    private long pointer = 0;

    Page(@NonNull Document.CppProxy document, @NonNull PDDocument source, @NonNull PDFRenderer renderer, int indexInSource, int pageIndex) {
        mDocument = document;
        mSource = source;
        this.renderer = renderer;
        mIndexInSource = indexInSource;
        mPageIndex = pageIndex;
        mPage = source.getPage(indexInSource);
        cropBox = mPage.getCropBox();
        rotation = mPage.getRotation();
        final boolean turned = rotation == 90 || rotation == 270;
        mSize = new Size(turned ? cropBox.getHeight() : cropBox.getWidth(), turned ? cropBox.getWidth() : cropBox.getHeight());
    }

    @NonNull
    public TextParser getTextParser() {
        return new TextParser(this);
    }

    /**
     * A handle for PSPDFKitNative.renderPageToBitmap, valid until close().
     */
    public synchronized long getRawPointer() {
        if (pointer == 0) {
            pointer = lastPointer.incrementAndGet();
            openPages.put(pointer, this);
        }
        return pointer;
    }

    public synchronized void close() {
        if (pointer != 0) {
            openPages.remove(pointer);
            pointer = 0;
        }
    }

    @NonNull
    /*package*/ static Page fromRawPointer(long pointer) {
        final Page page = openPages.get(pointer);
        if (page == null) {
            throw new IllegalStateException("No open page for pointer " + pointer + ".");
        }
        return page;
    }

    /**
     * Maps a rectangle from PDF user space to page space.
     */
    @NonNull
    /*package*/ Rect toPageSpace(@NonNull PDRectangle rect) {
        final float left = rect.getLowerLeftX() - cropBox.getLowerLeftX();
        final float bottom = rect.getLowerLeftY() - cropBox.getLowerLeftY();
        final float right = rect.getUpperRightX() - cropBox.getLowerLeftX();
        final float top = rect.getUpperRightY() - cropBox.getLowerLeftY();
        final float width = cropBox.getWidth();
        final float height = cropBox.getHeight();
        // The rotation turns the page clockwise.
        switch (rotation) {
            case 90:
                return new Rect(bottom, width - left, top, width - right);
            case 180:
                return new Rect(width - right, height - bottom, width - left, height - top);
            case 270:
                return new Rect(height - top, right, height - bottom, left);
            default:
                return new Rect(left, top, right, bottom);
        }
    }

    /**
     * The box of an extracted character in page space, from its baseline up by its height.
     */
    @NonNull
    /*package*/ Rect toPageSpace(@NonNull TextPosition position) {
        // The start of the baseline is already rotated, with the origin top-left and y down; width
        // and height run along and across the text, which the rotation turns with the page.
        final float x = position.getX();
        final float baseline = mSize.getHeight() - position.getY();
        final float width = position.getWidthDirAdj();
        final float height = position.getHeightDir();
        switch (rotation) {
            case 90:
                return new Rect(x, baseline, x + height, baseline - width);
            case 180:
                return new Rect(x - width, baseline, x, baseline - height);
            case 270:
                return new Rect(x - height, baseline + width, x, baseline);
            default:
                return new Rect(x, baseline + height, x + width, baseline);
        }
    }

    /**
     * Renders the page, scaled to fullWidth x fullHeight pixels, with its top-left corner at (x, y)
     * in the bitmap. The page is drawn over the bitmap's pixels, which show where it is
     * transparent.
     */
    /*package*/ void render(@NonNull Bitmap bitmap, int x, int y, int fullWidth, int fullHeight) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final BufferedImage content = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = content.createGraphics();
        try {
            // PDFBox clears the page area with the background first; a transparent one keeps the paper.
            graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
            graphics.translate(x, y);
            renderer.renderPageToGraphics(mIndexInSource, graphics, fullWidth / mSize.getWidth(), fullHeight / mSize.getHeight());
        } catch (IOException e) {
            throw new RuntimeException("Could not render page " + mPageIndex + ": " + e.getMessage(), e);
        } finally {
            graphics.dispose();
        }

        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final BufferedImage paper = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        paper.setRGB(0, 0, width, height, pixels, 0, width);
        final Graphics2D compositor = paper.createGraphics();
        compositor.drawImage(content, 0, 0, null);
        compositor.dispose();
        paper.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
