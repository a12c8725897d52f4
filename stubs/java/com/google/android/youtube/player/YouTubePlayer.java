/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * package registry serves. It plays nothing; see YouTubePlayerView.
 */
package com.google.android.youtube.player;

/**
 * Controls the video of a player.
 */
public interface YouTubePlayer {

    /**
     * Something that hands out players, such as {@link YouTubePlayerView}.
     */
    interface Provider {
    }

    /**
     * Receives the result of a player initialization.
     */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /**
     * Loads the video and starts playing it at the given time.
     */
    void loadVideo(String videoId, int timeMillis);

    /**
     * Loads the video, to be played from the given time once the user starts it.
     */
    void cueVideo(String videoId, int timeMillis);
}
