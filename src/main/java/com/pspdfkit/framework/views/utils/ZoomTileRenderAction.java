/*
 * Captures the tile's scale when the render is set up. On delivery it posts to the page view, so
 * the check and the swap happen on the main thread. A bitmap for an outdated scale goes back to
 * the spare slot, and a current one becomes the shown tile, with the bitmap it replaces becoming
 * the spare.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.animation.AnimationUtils;

import rx.functions.Action1;

/**
 * Receives a rendered zoom tile on the render thread and shows it on the main thread. A tile
 * rendered for another zoom than the current one is dropped.
 */
public final class ZoomTileRenderAction implements Action1<Bitmap> {

    @NonNull
    private final ZoomTile tile;
    private final int tileX;
    private final int tileY;
    private final float scale;

    public ZoomTileRenderAction(@NonNull ZoomTile tile, int tileX, int tileY) {
        this.tile = tile;
        this.tileX = tileX;
        this.tileY = tileY;
        // Captured at construction; the exact float comparison later decides whether the render is
        // stale.
        this.scale = tile.scale;
    }

    @Override
    public void call(final Bitmap bitmap) {
        tile.pageView.post(new Runnable() {
            @Override
            public void run() {
                if (tile.scale != scale) {
                    tile.putSpareBitmap(bitmap);
                    return;
                }
                // The bitmap on screen until now becomes the spare for the next render.
                if (tile.tileBitmap != null && tile.tileBitmap != bitmap) {
                    tile.putSpareBitmap(tile.tileBitmap);
                }
                tile.tileBitmap = bitmap;
                tile.tileOffsetX = tileX;
                tile.tileOffsetY = tileY;
                tile.fadeStartTime = AnimationUtils.currentAnimationTimeMillis();
                tile.tileRendered.set(true);
                tile.pageView.invalidate();
            }
        });
    }
}
