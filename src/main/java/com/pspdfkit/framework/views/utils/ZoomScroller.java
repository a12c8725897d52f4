/*
 * Replays a zoom change on a layout manager as a timed series of relative zoom steps, one per
 * display frame, posted to the document view. It keeps its own copy of the zoom so that each step
 * can be a factor: the frame's target zoom divided by the zoom reached so far. Starting a new
 * animation ends a running one first, so the manager never sees two begins without an end.
 */
package com.pspdfkit.framework.views.utils;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.pspdfkit.framework.views.document.DocumentView;

/**
 * Animates the zoom of a layout manager. The animation drives the manager like a pinch does:
 * beginZoom, one zoomBy per animation frame, then endZoom.
 */
public final class ZoomScroller {

    /** Same length as the other animations of the layout managers. */
    private static final long DURATION = 200;

    @NonNull
    private final DocumentView documentView;

    @NonNull
    private final DocumentView.PageLayoutManager layoutManager;

    private final Interpolator interpolator = new DecelerateInterpolator();

    /** True while a zoom animation runs, until endZoom has been called. */
    public boolean active = false;

    private int focusX, focusY;
    private float fromZoom, toZoom;
    private long startTime;

    /**
     * The zoom of the layout manager. It is computed as the managers compute theirs, so the last
     * step can land exactly on the target.
     */
    private float zoom;

    /** Runs one animation frame. */
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };

    public ZoomScroller(@NonNull DocumentView documentView, @NonNull DocumentView.PageLayoutManager layoutManager) {
        this.documentView = documentView;
        this.layoutManager = layoutManager;
    }

    /**
     * Returns the focus point about which scaling maps the interval {@code [a0, a1]} exactly onto
     * {@code [b0, b1]}, and also {@code [b0, b1]} onto {@code [a0, a1]}. Intervals of equal length
     * need no scaling and give the middle of the first one.
     */
    public static int calculateFocus(int a0, int a1, int b0, int b1) {
        // Longs keep the products and the difference from overflowing int. Example: [0, 100] onto
        // [50, 250] gives (0 * 250 - 100 * 50) / (200 - 100) = -50, and scaling by 2 about -50
        // sends 0 to 50 and 100 to 250.
        final long denominator = (long) (b1 - b0) - (a1 - a0);
        if (denominator == 0) {
            return (a0 + a1) / 2;
        }
        return (int) (((long) a0 * b1 - (long) a1 * b0) / denominator);
    }

    /**
     * Animates the zoom from {@code fromZoom} to {@code toZoom} around the focus point, given in
     * viewport pixels. Nothing happens if the layout manager refuses to begin zooming.
     */
    public void animateZoom(int focusX, int focusY, float fromZoom, float toZoom) {
        if (active) {
            // A new animation replaces the running one, which ends where it is.
            documentView.removeCallbacks(frameTask);
            layoutManager.endZoom();
            active = false;
        }
        if (!layoutManager.beginZoom(focusX, focusY)) {
            return;
        }
        this.focusX = focusX;
        this.focusY = focusY;
        this.fromZoom = fromZoom;
        // Only the target is clamped. The start value is taken as given and is also the first
        // value of the tracked zoom.
        this.toZoom = MathUtils.clampZoom(toZoom);
        this.zoom = fromZoom;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        active = true;
        ViewCompat.postOnAnimation(documentView, frameTask);
    }

    private void nextFrame() {
        if (!active) {
            return;
        }
        final float progress = (AnimationUtils.currentAnimationTimeMillis() - startTime) / (float) DURATION;
        if (progress < 1) {
            // Example: going from 1 to 2 with the tracked zoom at 1.2 and an interpolated value of
            // 0.5, the frame's target is 1.5 and the factor is 1.5 / 1.2 = 1.25.
            zoomBy((fromZoom + (toZoom - fromZoom) * interpolator.getInterpolation(progress)) / zoom);
            ViewCompat.postOnAnimation(documentView, frameTask);
            return;
        }
        // The managers compare the zoom with 1 exactly, so the last factor is picked so that the
        // float product lands on the target. If no factor does, a neighbouring zoom is tried.
        for (int i = 0; i < 4 && zoom != toZoom; i++) {
            float factor = toZoom / zoom;
            if (zoom * factor != toZoom) {
                factor = zoom * Math.nextUp(factor) == toZoom ? Math.nextUp(factor) : Math.nextAfter(factor, 0);
            }
            zoomBy(factor);
        }
        layoutManager.endZoom();
        active = false;
    }

    private void zoomBy(float factor) {
        // The tracked zoom is clamped, while the manager receives the raw factor and the fixed
        // focus.
        zoom = MathUtils.clampZoom(zoom * factor);
        layoutManager.zoomBy(factor, focusX, focusY);
    }
}
