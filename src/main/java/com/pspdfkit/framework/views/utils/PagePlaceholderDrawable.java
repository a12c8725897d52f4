/*
 * Paints the whole bounds in one colour and reports a fixed intrinsic size given at construction.
 * One paint, set up in the constructor, serves every draw, and alpha and colour filter changes go
 * to that paint before the drawable redraws itself.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Fills its bounds with the page colour while a page thumbnail renders. Its intrinsic size is the
 * page size, so a scaling image view keeps the page's aspect ratio.
 */
public class PagePlaceholderDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final int width;
    private final int height;

    public PagePlaceholderDrawable(@ColorInt int color, int width, int height) {
        this.paint.setColor(color);
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Paint.setColor also sets the paint's alpha from the colour, so a half transparent colour
        // such as 0x80FFFFFF already reports TRANSLUCENT, and a later setAlpha can change the
        // answer either way.
        return paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
