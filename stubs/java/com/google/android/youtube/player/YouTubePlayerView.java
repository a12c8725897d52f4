/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * package registry serves. Its player plays nothing: it keeps the video it was asked to load or
 * cue, at its start time, for the caller to read.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that hands out a player. Initialization always succeeds; the API key is not checked.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    @Nullable private String videoId;
    private int videoStartTimeMillis;
    private boolean videoLoaded;

    /**
     * Any Context works here, while the real view throws unless its activity extends
     * YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports a successful initialization to the listener, with a player bound to this view.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Calls back before initialize returns, while the real view reports later, once bound to
        // the YouTube service.
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String videoId, int timeMillis) {
                keepVideo(videoId, timeMillis, true);
            }

            @Override
            public void cueVideo(String videoId, int timeMillis) {
                keepVideo(videoId, timeMillis, false);
            }
        }, false);
    }

    private void keepVideo(String videoId, int timeMillis, boolean loaded) {
        this.videoId = videoId;
        this.videoStartTimeMillis = timeMillis;
        this.videoLoaded = loaded;
    }

    /** @return The id of the video last loaded or cued, or {@code null} if there was none. */
    @Nullable
    public String getVideoId() {
        return videoId;
    }

    /** @return The time in milliseconds the video was asked to start at. */
    public int getVideoStartTimeMillis() {
        return videoStartTimeMillis;
    }

    /** @return True if the video was loaded to play at once, false if it was only cued. */
    public boolean isVideoLoaded() {
        return videoLoaded;
    }
}
