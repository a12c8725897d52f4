/*
 * Draws one bitmap scaled into the bounds. During a fade the old drawable is painted first and the
 * bitmap goes on top with rising alpha, and each fading draw asks for another until the fade time
 * is over. The fade length comes from the platform's short animation time, and its clock starts
 * only at the first draw.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Shows a rendered page thumbnail at the bitmap's size, optionally fading it in over the drawable
 * shown before. It touches no view, so it can be created off the main thread.
 */
public final class ThumbnailDrawable extends Drawable {

    @NonNull
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int alpha = 255;

    /** The drawable faded out, null once the fade has finished or when there is none. */
    @Nullable
    private Drawable previous;
    private final long fadeDuration;
    /** Start of the fade, taken at the first draw. -1 until then. */
    private long fadeStartTime = -1;

    public ThumbnailDrawable(@NonNull Context context, @NonNull Bitmap bitmap, @Nullable Drawable previous, boolean animate) {
        this.bitmap = bitmap;
        // With animate false there is nothing to fade from, so the first draw already shows the
        // bitmap at full alpha.
        this.previous = animate ? previous : null;
        this.fadeDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        float progress = 1;
        if (previous != null) {
            if (fadeStartTime == -1) {
                fadeStartTime = SystemClock.uptimeMillis();
            }
            // Example: with a 200 ms fade, a draw 50 ms after the first gives progress 0.25, so a
            // drawable alpha of 255 draws the bitmap at alpha 63.
            progress = (SystemClock.uptimeMillis() - fadeStartTime) / (float) fadeDuration;
            if (progress < 1) {
                previous.setBounds(getBounds());
                previous.draw(canvas);
                // Requests the next frame; without it the fade would freeze at the last drawn
                // state.
                invalidateSelf();
            } else {
                // Dropping the old drawable ends the fade for good: later draws skip this block
                // and draw only the bitmap.
                previous = null;
                progress = 1;
            }
        }
        paint.setAlpha((int) (alpha * progress));
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the bitmap's alpha is scaled during a fade and may be lowered
        // by setAlpha.
        return PixelFormat.TRANSLUCENT;
    }
}
