/*
 * Holds the per-page state of the high resolution tile: fixed page settings given at construction,
 * the current scale and visible rectangle, and the shown bitmap with its offset and fade start.
 * ZoomTileBitmapFactory takes render targets from the single spare slot. ZoomTileRenderAction
 * swaps a finished render in as tileBitmap and puts the replaced bitmap back into the slot.
 * release cancels the render and empties both.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.framework.model.PdfDocumentModel;
import com.pspdfkit.framework.views.page.PDFInternalPageView;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;

/**
 * The sharp tile of a zoomed page view: a render of the visible part of the page at the current
 * zoom, drawn over the downscaled page bitmap. The page view fills and reads it on the main
 * thread.
 */
public final class ZoomTile {

    @NonNull
    public final PDFInternalPageView pageView;
    @NonNull
    public final PdfDocumentModel document;
    public final int pageNumber;
    public final int backgroundColor;
    /** The page in view coordinates at zoom 1. */
    @NonNull
    public final Rect pageBounds;
    public final boolean invertColors;
    public final boolean grayscale;

    /** The part of the page view that is on screen. */
    @NonNull
    public final Rect visibleRect = new Rect();

    /** The zoom the tile belongs to. */
    public float scale;

    /** Set when tileBitmap holds a render for the current scale. */
    @NonNull
    public final AtomicBoolean tileRendered = new AtomicBoolean(false);

    /** Start of the fade-in of a new tile, -1 when no fade runs. */
    public long fadeStartTime = -1;

    /** Position of the page origin inside the tile bitmap. */
    public int tileOffsetX, tileOffsetY;

    @Nullable
    public Bitmap tileBitmap;

    /** Largest bitmap a canvas can draw, -1 until the first draw. */
    public int maxBitmapWidth = -1, maxBitmapHeight = -1;

    @NonNull
    public final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Nullable
    public Subscription renderSubscription;

    /**
     * A bitmap that is neither on screen nor used by a render, taken by the next render. It is
     * handed between the render threads and the main thread.
     */
    @Nullable
    private Bitmap spareBitmap;

    public ZoomTile(@NonNull PDFInternalPageView pageView, @NonNull PdfDocumentModel document, int pageNumber,
                    int backgroundColor, @NonNull Rect pageBounds, boolean invertColors, boolean grayscale) {
        this.pageView = pageView;
        this.document = document;
        this.pageNumber = pageNumber;
        this.backgroundColor = backgroundColor;
        this.pageBounds = pageBounds;
        this.invertColors = invertColors;
        this.grayscale = grayscale;
    }

    /** Limits a tile width to what a canvas can draw, and to at least 1. */
    public int clampWidth(int width) {
        // Example: with a limit of 4096, a width of 5000 gives 4096. Before the limit is known,
        // 5000 stays 5000. A width of 0 or below becomes 1, so the size is never zero.
        return Math.max(1, maxBitmapWidth == -1 ? width : Math.min(width, maxBitmapWidth));
    }

    /** Limits a tile height to what a canvas can draw, and to at least 1. */
    public int clampHeight(int height) {
        return Math.max(1, maxBitmapHeight == -1 ? height : Math.min(height, maxBitmapHeight));
    }

    /** Cancels the running render and drops the bitmaps. */
    public void release() {
        if (renderSubscription != null) {
            // Unsubscribing stops the running render before the bitmaps are dropped.
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
        tileRendered.set(false);
        tileBitmap = null;
        // Goes through the synchronized setter, since the spare slot is shared with the render
        // side.
        putSpareBitmap(null);
    }

    @Nullable
    synchronized Bitmap takeSpareBitmap() {
        final Bitmap bitmap = spareBitmap;
        spareBitmap = null;
        return bitmap;
    }

    synchronized void putSpareBitmap(@Nullable Bitmap bitmap) {
        // Overwrites any bitmap already in the slot; only one spare is kept.
        spareBitmap = bitmap;
    }
}
