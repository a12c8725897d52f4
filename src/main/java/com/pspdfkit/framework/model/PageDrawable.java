package com.pspdfkit.framework.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Content that is drawn onto a canvas.
 */
public interface PageDrawable {

    /**
     * Draws the content into the provided canvas.
     * @param ctx The context to use.
     * @param canvas The canvas to use for drawing.
     */
    void draw(Context ctx, Canvas canvas);

    /**
     * Updates the display matrices.
     * @param viewMatrix The view matrix.
     * @param invertedViewMatrix The inverted view matrix.
     */
    void updateDisplay(Matrix viewMatrix, Matrix invertedViewMatrix);
}
