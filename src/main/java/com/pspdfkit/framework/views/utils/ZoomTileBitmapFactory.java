/*
 * A deferred source for one tile's render target. Each call takes the tile's spare bitmap, which
 * may be null, hands it with the fixed width and height to BitmapUtils.obtainBitmap, and emits the
 * result as a single-item Observable.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.utilities.BitmapUtils;

import rx.Observable;
import rx.functions.Func0;

/**
 * Supplies the bitmap a zoom tile is rendered into, when the render is subscribed to. It never
 * hands out the bitmap on screen, so the current tile stays drawn while the next one renders.
 */
public final class ZoomTileBitmapFactory implements Func0<Observable<Bitmap>> {

    @NonNull
    private final ZoomTile tile;
    private final int width;
    private final int height;

    public ZoomTileBitmapFactory(@NonNull ZoomTile tile, int width, int height) {
        this.tile = tile;
        this.width = width;
        this.height = height;
    }

    @Override
    public Observable<Bitmap> call() {
        return Observable.just(BitmapUtils.obtainBitmap(tile.takeSpareBitmap(), width, height));
    }
}
