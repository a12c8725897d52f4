/*
 * Ends the hosting activity whenever the Back key reaches the playback controls, so Back leaves
 * the player instead of only hiding the controls. The context passed in must be an Activity, or
 * the cast in dispatchKeyEvent fails.
 */
package com.daldanor.android.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class DaldanorMediaController extends MediaController {
    public DaldanorMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DaldanorMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public DaldanorMediaController(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This runs for each Back event that reaches the controller, press and release alike, and
        // the event is still passed on to the superclass afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ((Activity) getContext()).finish();
        }

        return super.dispatchKeyEvent(event);
    }
}
