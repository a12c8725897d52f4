package com.pspdfkit.framework.utilities;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Bitmap helpers that reuse caller-supplied bitmaps where possible and edit pixels in place.
 */
public final class BitmapUtils {

    /**
     * Returns the passed bitmap, or a new one big enough to contain width by height pixels.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NonNull
    public static Bitmap obtainBitmap(@Nullable final Bitmap bitmap, int width, int height) {
        Bitmap targetBitmap = bitmap;
        if (targetBitmap == null) {
            targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            // A bitmap of exactly the requested size is returned unchanged, whatever its config,
            // and its old pixels are kept.
            if (targetBitmap.getWidth() != width || targetBitmap.getHeight() != height) {
                // If we support `Bitmap#reconfigure` we try to use it as it avoids garbage
                // collecting and reallocating memory, that's only possible for bitmaps which are
                // smaller than the currently in-use ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        width <= targetBitmap.getWidth() && height <= targetBitmap.getHeight()) {
                    // The same instance is returned, so callers still holding it see the new size.
                    targetBitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                } else {
                    targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            }
        }
        return targetBitmap;
    }

    /**
     * Inverts the colors in the passed bitmap.
     */
    public static void invertColors(@NonNull Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // This allocates one int per pixel, e.g. 4 MB for a 1000 x 1000 bitmap.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i ++) {
            // XOR flips only the RGB bytes and keeps alpha, e.g. 0xFF102030 becomes 0xFFEFDFCF.
            pixels[i] = pixels[i] ^ 0x00ffffff;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Desaturates the passed bitmap - making it black and white.
     */
    public static void desaturate(@NonNull Bitmap bitmap) {
        // The bitmap is drawn onto itself, so it must be mutable.
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every pixel to a grey level.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
    }

}
