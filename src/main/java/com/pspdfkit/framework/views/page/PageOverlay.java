package com.pspdfkit.framework.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

/**
 * Overlay drawn on top of a {@link PDFInternalPageView} that can also handle touches.
 */
public interface PageOverlay {

    /**
     * Updates the overlay with the current matrices of the {@link PDFInternalPageView}.
     *
     * @param pageToView the translation matrix for the page view.
     * @param zoomMatrix the zooming matrix set.
     */
    void updateDisplay(@NonNull Matrix pageToView, @NonNull Matrix zoomMatrix);

    /**
     * Draws the overlay on the provided {@link Canvas}
     *
     * @param canvas the draw surface.
     */
    void draw(Canvas canvas);

    /**
     * Handle a touch interaction.
     *
     * @param event the touch event.
     * @return should return true if the event got handled, otherwise false.
     */
    boolean handleTouch(@NonNull MotionEvent event);

    /**
     * Starts the selection mode of the overlay, e.g. after the user long pressed the page.
     *
     * @param view  the page view the overlay belongs to.
     * @param x     the {@link android.view.MotionEvent#getX()} value of the event.
     * @param y     the {@link android.view.MotionEvent#getY()} value of the event.
     */
    void startSelection(@NonNull PDFInternalPageView view, int x, int y);
}
