/*
 * Plays a media link full-window in a video view, with a progress bar centered on top of it.
 * onCreate splits the link into options and path and starts playback. The MediaViewListener
 * callbacks then either hide the progress bar or close the activity. The media view is closed only
 * when the activity is finishing.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pspdfkit.media.MediaLinkUtils;
import com.pspdfkit.media.MediaVideoView;
import com.pspdfkit.media.MediaViewController;
import com.pspdfkit.media.MediaViewListener;

/**
 * Plays the media link passed in {@link #ARG_URI} (without its "pspdfkit://" prefix) in a video
 * view. A progress indicator is shown until the video is ready; the dialog closes if the video
 * cannot be played.
 */
public class PSPDFMediaDialog extends Activity implements MediaViewListener {
    /**
     * Intent key to pass the media link to play.
     */
    public static final String ARG_URI = "PSPDFKit.URI";

    /**
     * Holds the same object as the MediaVideoView created in onCreate, seen through its controller
     * interface.
     */
    MediaViewController mediaView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout layout = new FrameLayout(this);
        final MediaVideoView videoView = new MediaVideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar = new ProgressBar(this);
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        // Index 0 is the options part, index 1 is the path itself.
        final String[] params = MediaLinkUtils.extractOptionsAndPath(getIntent().getStringExtra(ARG_URI));
        mediaView = videoView;
        // The listener is registered before start, so ready and error callbacks raised by start
        // reach this activity.
        mediaView.setMediaViewListener(this);
        mediaView.start(params[0], params[1]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that does not end the activity leaves the media open; only a finishing pause
        // releases it.
        if (isFinishing()) {
            mediaView.close();
        }
    }

    @Override
    public void onContentReady() {
        // GONE, not just invisible, so the bar no longer takes part in the layout.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onContentError() {
        // Finishing leads to onPause with isFinishing true, which closes the media view.
        finish();
    }
}
