/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * package registry serves. It plays nothing; see YouTubePlayerView.
 */
package com.google.android.youtube.player;

/**
 * Reason of a failed player initialization. The stand-in's initialization never fails, so it has
 * no values.
 */
public enum YouTubeInitializationResult {
}
