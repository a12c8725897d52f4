package com.pspdfkit.media;

/**
 * A view that plays the content of a media link.
 */
public interface MediaViewController {
    /**
     * Sets the listener that is told when the content is ready or failed.
     */
    void setMediaViewListener(MediaViewListener listener);

    /**
     * Opens the content.
     *
     * @param options The options part of the media link, see {@link MediaLinkUtils}.
     * @param url     The path of the content. A path starting with "localhost/" names a file in
     *                the app's assets.
     */
    void start(String options, String url);

    /**
     * Stops playback and releases the content.
     */
    void close();
}
