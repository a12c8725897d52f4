/*
 * Holds the reply to a streaming request: a success flag plus a playlist URL and an m3u8 URL,
 * received as playlist_url and m3u8_url.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;

public class StreamingUrlResponse {

    @Expose
    private boolean success;

    @Expose
    private String playlistUrl;

    @Expose
    private String m3u8Url;

    public boolean isSuccess() {
        return success;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public String getM3u8Url() {
        return m3u8Url;
    }
}
