package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PSPDFDocument;

/**
 * Receives document events: loading, clicks and page changes.
 */
public interface DocumentListener {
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
     * Called when a page was clicked.
     *
     * @param document   The displayed document.
     * @param page       Index of the clicked page.
     * @param event      The click event, or {@code null} for a click without a touch.
     * @param pagePoint  The clicked point, or {@code null} for a click without a touch.
     * @param annotation The annotation at the clicked point, or {@code null} if none was hit.
     * @return True if the click was consumed, false to let the clicked annotation handle it.
     */
    boolean onPageClick(@NonNull PSPDFDocument document, int page, @Nullable MotionEvent event,
                        @Nullable PointF pagePoint, @Nullable Annotation annotation);

    /**
     * Called when the document outside of a page was clicked.
     *
     * @return True if the click was consumed.
     */
    boolean onDocumentClick();

    /**
     * Called when the displayed page changed.
     *
     * @param document The displayed document.
     * @param page     Index of the page now shown.
     */
    void onPageChanged(@NonNull PSPDFDocument document, int page);
}
