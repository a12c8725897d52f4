/*
 * Base class of the annotation types. It keeps the bounds the native annotation reports in page
 * coordinates. Each updateDisplay maps those bounds into view coordinates, stored in a
 * PagePosition that is reused. Subclasses override draw, onTouchDown and onTap; by default they
 * draw nothing and handle no touch. Drawing reads the mapped bounds, which stay empty until
 * updateDisplay has run.
 */
package com.pspdfkit.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.utilities.ViewUtils;

/**
 * <p>An annotation on a page. Its appearance is part of the rendered page bitmap; this object
 * keeps the annotation's place on screen and answers touches on it.</p>
 */
public abstract class Annotation {

    /**
     * Where the annotation is shown in its page view.
     */
    public static final class PagePosition {
        /**
         * Bounds in view coordinates, set by {@link Annotation#updateDisplay(Matrix, Matrix)}.
         */
        @NonNull public final RectF bounds = new RectF();
    }

    /**
     * Bounds in page coordinates: PDF points, origin bottom-left, y up.
     */
    @NonNull private final RectF pageBounds;
    /**
     * One instance per annotation, overwritten in place by each updateDisplay, so anyone holding
     * it sees the latest bounds.
     */
    @NonNull private final PagePosition pagePosition = new PagePosition();

    protected Annotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        // Converted once, and the page bounds never change after this.
        this.pageBounds = Converters.nativeRectToRectF(annotation.getBoundingBoxInPage());
    }

    /**
     * Get the annotation's place in its page view.
     *
     * @return the position, whose bounds follow the last {@link #updateDisplay(Matrix, Matrix)}
     */
    @NonNull
    public final PagePosition getPagePosition() {
        return pagePosition;
    }

    /**
     * Maps the annotation's page bounds into view coordinates.
     *
     * @param pageToViewMatrix The matrix from page to view coordinates.
     * @param zoomMatrix The zoom matrix applied after it.
     */
    public final void updateDisplay(@NonNull Matrix pageToViewMatrix, @NonNull Matrix zoomMatrix) {
        // Writes into the existing bounds rather than into a new RectF.
        ViewUtils.mapRectThroughMatrices(pageToViewMatrix, zoomMatrix, pageBounds, pagePosition.bounds);
    }

    /**
     * Draws what the annotation shows on top of the page bitmap, in view coordinates. Most
     * annotations are already part of the page bitmap and draw nothing here.
     */
    public void draw(@NonNull Context context, @NonNull AnnotationRenderConfiguration configuration, @NonNull Canvas canvas) {
    }

    /**
     * Called when the annotation is pressed.
     *
     * @return true if the annotation changed its look and should be redrawn
     */
    public boolean onTouchDown(@NonNull EventBus eventBus) {
        // Returning false means no redraw is asked for, since the base class has no pressed look.
        return false;
    }

    /**
     * Called when the annotation is tapped.
     *
     * @return true if the annotation handled the tap
     */
    public boolean onTap(@NonNull EventBus eventBus) {
        // Returning false tells the caller the tap was not handled.
        return false;
    }
}
