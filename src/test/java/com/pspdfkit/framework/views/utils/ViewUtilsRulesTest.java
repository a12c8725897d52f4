/*
 * Feeds synthetic MotionEvents into one TouchGestureDetector whose listener records each callback
 * as a short string, then advances the paused main looper so delayed decisions such as tap
 * confirmation can fire. The touch helper shares downTime, so every event in a gesture carries the
 * time of its own down. heard() waits past the double-tap timeout before copying and clearing the
 * list, so pending confirmations are included and each check starts empty. The last test checks,
 * with a recording canvas, whether the thumbnail drawable fades in over its placeholder.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.pspdfkit.framework.views.document.DocumentViewHost.RecordingCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the view helpers: the gesture detector's decisions and the thumbnail's cross-fade.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ViewUtilsRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> gestures = new ArrayList<>();
    /**
     * Every callback returns the result of List.add, which is always true, so the detector sees
     * every gesture as handled.
     */
    private final TouchGestureDetector detector = new TouchGestureDetector(context, new TouchGestureDetector.GestureListener() {
        @Override
        public boolean onDown() {
            return gestures.add("down");
        }

        @Override
        public boolean onScroll(float distanceX, float distanceY) {
            return gestures.add("scroll " + (int) distanceX + " " + (int) distanceY);
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
            // Only the sign of the x velocity is kept, which is enough to tell the direction of
            // the horizontal flings tested here.
            return gestures.add("fling " + (velocityX > 0 ? "right" : "left"));
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return gestures.add("double tap");
        }

        @Override
        public boolean onSingleTapConfirmed() {
            return gestures.add("tap");
        }
    });
    private long downTime;

    private void touch(int action, float x, float y) {
        // Taken from the looper clock that wait advances, so event times follow the simulated
        // delays.
        long now = SystemClock.uptimeMillis();
        // Later events in the same gesture reuse this down time, as MotionEvents of one gesture
        // do.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        detector.onTouchEvent(event);
        event.recycle();
    }

    private static void wait(int milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    private void tap(float x, float y, int holdMilliseconds) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        wait(holdMilliseconds);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private List<String> heard() {
        // Waiting past the double-tap timeout lets the last tap be confirmed or dropped before the
        // list is read.
        wait(ViewConfiguration.getDoubleTapTimeout() + 50);
        List<String> heard = new ArrayList<>(gestures);
        // Cleared so that each assertion sees only the gestures made since the previous one.
        gestures.clear();
        return heard;
    }

    @Test
    public void tapsDoubleTapsAndLongPresses() {
        tap(100, 100, 50);
        // A single tap yields down, then a confirmed tap once the double-tap timeout has passed.
        assertEquals(Arrays.asList("down", "tap"), heard());

        tap(100, 100, 50);
        // 80 ms apart and 5 px off counts as a double tap: both downs are reported, but neither
        // tap is confirmed.
        wait(80);
        tap(105, 102, 50);
        assertEquals(Arrays.asList("down", "down", "double tap"), heard());

        // A second tap far away is no double tap; only the last tap is confirmed.
        tap(100, 100, 50);
        wait(80);
        tap(400, 100, 50);
        assertEquals(Arrays.asList("down", "down", "tap"), heard());

        // DocumentView turns long presses off, so a held finger still taps.
        detector.longPressEnabled = true;
        tap(100, 100, ViewConfiguration.getLongPressTimeout() + 100);
        // With long presses on, a hold past the long-press timeout stops the tap from being
        // confirmed, so only down is heard.
        assertEquals(Collections.singletonList("down"), heard());
        detector.longPressEnabled = false;
        tap(100, 100, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(Arrays.asList("down", "tap"), heard());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_CANCEL, 100, 100);
        // A cancelled touch reports its down but never a tap.
        assertEquals(Collections.singletonList("down"), heard());
    }

    @Test
    public void dragsScrollAndFastLiftsFling() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Steps of 16 ms keep the later moves fast enough for the lift to fling.
        wait(16);
        // A 3 px move reports no scroll, so the first reported scroll counts from the down point.
        touch(MotionEvent.ACTION_MOVE, 103, 100);
        wait(16);
        touch(MotionEvent.ACTION_MOVE, 130, 90);
        wait(16);
        touch(MotionEvent.ACTION_MOVE, 160, 90);
        touch(MotionEvent.ACTION_UP, 160, 90);
        // Distances are the previous position minus the current one; the first counts from the down.
        assertEquals(Arrays.asList("down", "scroll -30 10", "scroll -30 0", "fling right"), heard());

        touch(MotionEvent.ACTION_DOWN, 300, 100);
        wait(16);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        // Held still before lifting: no fling.
        wait(300);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        touch(MotionEvent.ACTION_UP, 200, 100);
        // One scroll of 300 - 200 = 100 in x, and nothing for the still move or the lift.
        assertEquals(Arrays.asList("down", "scroll 100 0"), heard());
    }

    @Test
    public void aThumbnailFadesInOverThePlaceholderOnlyWhenAsked() {
        Bitmap page = Bitmap.createBitmap(61, 80, Bitmap.Config.ARGB_8888);
        // A white placeholder at its own page size, behind a 61 by 80 thumbnail bitmap.
        PagePlaceholderDrawable placeholder = new PagePlaceholderDrawable(Color.WHITE, 612, 792);
        // The last argument turns the cross-fade on for this drawable and off for the other.
        ThumbnailDrawable fading = new ThumbnailDrawable(context, page, placeholder, true);
        ThumbnailDrawable plain = new ThumbnailDrawable(context, page, placeholder, false);
        fading.setBounds(0, 0, 61, 80);
        plain.setBounds(0, 0, 61, 80);

        RecordingCanvas fadingIn = new RecordingCanvas(61, 80);
        fading.draw(fadingIn);
        // At the start of the fade, the placeholder's white rect is drawn first and the page
        // bitmap over it.
        assertEquals(Collections.singletonList(Color.WHITE), fadingIn.rectColors);
        assertEquals(Collections.singletonList(page), fadingIn.bitmaps);
        RecordingCanvas unfaded = new RecordingCanvas(61, 80);
        plain.draw(unfaded);
        // Waiting one short animation time plus a frame lets the fade finish.
        wait(context.getResources().getInteger(android.R.integer.config_shortAnimTime) + 16);
        RecordingCanvas fadedIn = new RecordingCanvas(61, 80);
        fading.draw(fadedIn);
        // Both without fading and after the fade has ended, only the bitmap is drawn and no
        // placeholder rect.
        for (RecordingCanvas canvas : new RecordingCanvas[]{unfaded, fadedIn}) {
            assertTrue(canvas.rects.isEmpty());
            assertEquals(Collections.singletonList(page), canvas.bitmaps);
        }
    }
}
