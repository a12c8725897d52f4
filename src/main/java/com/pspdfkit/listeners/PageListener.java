package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;

/**
 * Receives clicks on a single page.
 */
public interface PageListener {
    /**
     * Called when the page was clicked. All parameters are {@code null} for a click without a touch.
     *
     * @param event      The click event.
     * @param pagePoint  The clicked point.
     * @param annotation The annotation at the clicked point, or {@code null} if none was hit.
     * @return True if the click was consumed, false to let the clicked annotation handle it.
     */
    boolean onClick(@Nullable MotionEvent event, @Nullable PointF pagePoint, @Nullable Annotation annotation);
}
