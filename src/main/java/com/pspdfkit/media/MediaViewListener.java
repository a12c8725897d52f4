package com.pspdfkit.media;

/**
 * Receives the state of the content played by a {@link MediaViewController}.
 */
public interface MediaViewListener {
    /**
     * Called when the content is ready to be played.
     */
    void onContentReady();

    /**
     * Called when the content could not be opened or played.
     */
    void onContentError();
}
