package com.pspdfkit.listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;

/**
 * Provides a possibility to hook into activity events.
 */
public interface ActivityListener {
    /**
     * Called when a user interaction triggers a change of the action bar visibility.
     *
     * @param visible True if action bar became visible, false otherwise.
     */
    void onToggleActionbarVisibility(boolean visible);

    /**
     * Called when a document is fully loaded and ready to be shown.
     *
     * @param document {@link PSPDFDocument} which was loaded.
     */
    void onDocumentLoaded(@NonNull PSPDFDocument document);

    /**
     * Called when a document failed to load.
     *
     * @param exception Exception containing further details.
     */
    void onDocumentLoadFailed(Throwable exception);

    /**
     * Called when activity title is about to get changed.
     *
     * @param activityConfig Current configuration.
     * @param document       {@link PSPDFDocument} which was loaded.
     */
    void onSetActivityTitle(@NonNull PSPDFActivityConfiguration activityConfig,
                            @Nullable PSPDFDocument document);
}
