/*
 * Renders one annotation into a bitmap supplied through an Rx map step, drawing at the origin with
 * the width and height fixed at construction.
 */
package com.pspdfkit.framework.annotations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.PSPDFKitNative;

import rx.functions.Func1;

public final class AnnotationBitmapRenderer implements Func1<Bitmap, Bitmap> {
    final Annotation annotation;
    final int x;
    final int y;
    final int width;
    final int height;

    public AnnotationBitmapRenderer(final Annotation annotation, final int width, final int height) {
        this.annotation = annotation;
        this.x = 0;
        this.y = 0;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap call(Bitmap bm) {
        // Clearing first stops earlier pixels from showing through, since the same bitmap is drawn
        // into and returned.
        bm.eraseColor(Color.TRANSPARENT);
        PSPDFKitNative.renderAnnotationToBitmap(annotation, bm, x, y, width, height);
        return bm;
    }
}
