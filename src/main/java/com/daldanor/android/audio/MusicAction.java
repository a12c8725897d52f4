/*
 * Commands the player screen broadcasts to the playback service.
 */
package com.daldanor.android.audio;

public enum MusicAction {
    PREVIOUS,
    PAUSE,
    PLAY,
    NEXT,
    SEEK
}
