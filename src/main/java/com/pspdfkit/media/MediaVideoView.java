/*
 * Plays a video from a URL plus an options string and reports readiness and errors to a
 * MediaViewListener. start rewrites asset URLs onto the assets content provider, parses the
 * options and sets the path. Once the player is prepared it shows the controls, seeks to the
 * configured offset and, if autoplay is set, starts after the seek. The prepared and error
 * callbacks are attached only by setMediaViewListener, so it must be called before start for these
 * steps to run.
 */
package com.pspdfkit.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * View subclass for rendering the video content.
 */
public class MediaVideoView extends VideoView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaViewController {

    MediaViewListener listener;
    MediaLinkUtils.VideoSettings settings;

    private MediaController controller;

    public MediaVideoView(final Context context) {
        super(context);
        init(context);
    }

    public MediaVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(final Context context) {
        // Puts the video surface above the window so the video is drawn over it rather than behind
        // it.
        setZOrderOnTop(true);
        controller = new MediaController(context);
        setMediaController(controller);
    }

    public void setMediaViewListener(MediaViewListener listener) {
        this.listener = listener;
        setOnPreparedListener(this);
        setOnErrorListener(this);
    }

    @Override
    public void start(final String options, String url) {
        // Adapt the url if the video is inside our assets folder.
        if(url.startsWith("localhost/")) {
            url = MediaAssetsContentProvider.PROVIDER_CONTENT_URL + url.replace("localhost/","");
        }
        try {
            // Settings are parsed before the path is set because onPrepared reads them, and a
            // parse failure reaches the listener as a content error.
            settings = MediaLinkUtils.getVideoSettingsFromOptions(options);
            setVideoPath(url);
        } catch (Exception e) {
            if(listener != null) {
                listener.onContentError();
            }
        }
    }

    @Override
    public void close() {
        stopPlayback();
        setMediaController(null);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if(listener != null) {
            listener.onContentError();
            // Returning true marks the error as handled; with no listener, false leaves it to
            // VideoView's own handling.
            return true;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if(listener != null) {
            listener.onContentReady();
        }
        controller.show();
        // The offset is in seconds and the duration in ms.
        player.seekTo(Math.min(player.getDuration(), settings.offset * 1000));
        // Autoplay waits for the seek to complete so playback begins at the offset; for example an
        // offset of 5 on a 3000 ms clip gives min(3000, 5000), a seek to the end.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer player) {
                if(settings.autoplay) {
                    start();
                }
            }
        });
    }

}
