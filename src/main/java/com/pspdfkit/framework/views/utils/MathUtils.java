/*
 * Static helpers that bound values: one limits an int to a range, the other keeps a zoom level
 * between the two fixed zoom limits. The class holds no state.
 */
package com.pspdfkit.framework.views.utils;

/**
 * Clamping helpers for scroll offsets and zoom levels.
 */
public final class MathUtils {

    /**
     * Lowest zoom a pinch can reach. Zooms below 1 are animated back to 1 when the gesture ends.
     */
    private static final float MIN_ZOOM = 0.5f;

    /** Highest zoom, well above the double tap zoom of 2.5. */
    private static final float MAX_ZOOM = 10f;

    private MathUtils() {}

    /**
     * Limits {@code value} to the range from {@code min} to {@code max}. If {@code min} is greater
     * than {@code max}, the result is {@code max}, which pins content smaller than the viewport to
     * the left or top edge.
     */
    public static int clamp(int value, int min, int max) {
        // Applying max before min is what lets max win when the range is empty: clamp(50, 0, -100)
        // gives max(0, 50) = 50, then min(-100, 50) = -100.
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Limits a zoom level to the allowed range. Callers compare the result with the old zoom to
     * detect that nothing changed.
     */
    public static float clampZoom(float zoom) {
        return Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, zoom));
    }
}
