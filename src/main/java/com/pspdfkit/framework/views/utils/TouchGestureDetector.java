/*
 * Turns the raw events of one view into gesture callbacks with a small per-gesture state machine.
 * A down records the start, moves become scrolls once the finger leaves the touch slop, and an up
 * becomes a fling, a double tap or a pending tap. A pending tap is confirmed by a runnable posted
 * to the main looper after the double tap timeout, unless the next down removes it first. Only the
 * first pointer's coordinates are read, and other action types are ignored.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects scrolls, flings, single taps and double taps from single pointer touch events. Taps are
 * told apart by the distance between the down and the up event.
 */
public final class TouchGestureDetector {

    /** Receives the gestures found by a {@link TouchGestureDetector}. */
    public static abstract class GestureListener {

        /** Called once for every down event, when a new gesture starts. */
        public abstract boolean onDown();

        /**
         * Called for every move once the finger has left the touch slop. The distances are the
         * previous position minus the current one.
         */
        public abstract boolean onScroll(float distanceX, float distanceY);

        /** Called when the finger is lifted fast enough, with the velocity in pixels per second. */
        public abstract boolean onFling(float velocityX, float velocityY);

        /** Called with the up event of the second tap of a double tap. */
        public abstract boolean onDoubleTap(MotionEvent e);

        /** Called when a tap is not followed by a second one within the double tap timeout. */
        public abstract boolean onSingleTapConfirmed();
    }

    /**
     * Whether long presses are told apart from taps: when true, a press held longer than the long
     * press timeout is not reported as a tap.
     */
    public boolean longPressEnabled = true;

    @NonNull
    private final GestureListener listener;

    /**
     * Bound to the main looper, so the tap confirmation always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The slops are stored squared so that distances can be compared without a square root.
     */
    private final int touchSlopSquare;
    private final int doubleTapSlopSquare;
    private final int minimumFlingVelocity;

    /**
     * Obtained at the first event after a reset and recycled in reset, so it exists only while a
     * gesture is in progress.
     */
    private VelocityTracker velocityTracker;

    /**
     * down marks where the gesture began, last is the position of the last reported scroll, and
     * tap is the down position of the tap awaiting confirmation.
     */
    private float downX, downY, lastX, lastY, tapX, tapY;
    private long downTime;

    /** True until the finger leaves the touch slop around the down position. */
    private boolean inTapRegion;

    /** True while a tap waits for its confirmation, so a down in this time starts a double tap. */
    private boolean tapPending;

    /** True while the second tap of a double tap is down. */
    private boolean doubleTapping;

    private final Runnable confirmTask = new Runnable() {
        @Override
        public void run() {
            tapPending = false;
            listener.onSingleTapConfirmed();
        }
    };

    public TouchGestureDetector(@NonNull Context context, @NonNull GestureListener listener) {
        this.listener = listener;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlopSquare = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
        doubleTapSlopSquare = configuration.getScaledDoubleTapSlop() * configuration.getScaledDoubleTapSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Guarantees that reset, which recycles the tracker, never sees null on an up or a cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x = ev.getX();
        final float y = ev.getY();
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down close to a tap that is still waiting for its confirmation is a double tap.
                doubleTapping = tapPending && distanceSquare(x, y, tapX, tapY) < doubleTapSlopSquare;
                handler.removeCallbacks(confirmTask);
                tapPending = false;
                downX = lastX = x;
                downY = lastY = y;
                downTime = ev.getEventTime();
                inTapRegion = true;
                handled = listener.onDown();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 8 pixels, a move from x 100 to x 110 (100 > 64 squared)
                // leaves the tap region, and the first scroll reports distanceX 100 - 110 = -10,
                // because last still holds the down position.
                if (inTapRegion && distanceSquare(x, y, downX, downY) > touchSlopSquare) {
                    inTapRegion = false;
                    doubleTapping = false;
                }
                // Steps under a pixel are kept until they add up.
                if (!inTapRegion && (Math.abs(lastX - x) >= 1 || Math.abs(lastY - y) >= 1)) {
                    handled = listener.onScroll(lastX - x, lastY - y);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inTapRegion) {
                    // The hold time comes from event timestamps, so no timer runs during the
                    // press. With longPressEnabled false, a long hold still counts as a tap.
                    if (longPressEnabled && ev.getEventTime() - downTime > ViewConfiguration.getLongPressTimeout()) {
                        // A long press is no tap.
                        doubleTapping = false;
                    } else if (doubleTapping) {
                        handled = listener.onDoubleTap(ev);
                    } else {
                        // The down position, not the up, is kept for the distance check at the
                        // next down.
                        tapX = downX;
                        tapY = downY;
                        tapPending = true;
                        handler.postDelayed(confirmTask, ViewConfiguration.getDoubleTapTimeout());
                    }
                } else {
                    // Units of 1000 give pixels per second, matching the minimum fling velocity. A
                    // fling needs only one axis above it.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float velocityX = velocityTracker.getXVelocity();
                    final float velocityY = velocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity) {
                        handled = listener.onFling(velocityX, velocityY);
                    }
                }
                // Runs after every up so that the next gesture starts with a fresh tracker.
                // tapPending survives the reset, so the next down can still detect a double tap.
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(confirmTask);
                tapPending = false;
                reset();
                break;
        }
        // An up that only schedules a tap returns false, and the return value of the later
        // confirmation is ignored.
        return handled;
    }

    private void reset() {
        doubleTapping = false;
        inTapRegion = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private static float distanceSquare(float x0, float y0, float x1, float y1) {
        return (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
    }
}
