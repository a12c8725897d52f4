/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * package registry serves. It plays nothing; see YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Base class of activities that show a {@link YouTubePlayerView}.
 */
public class YouTubeBaseActivity extends Activity {
}
