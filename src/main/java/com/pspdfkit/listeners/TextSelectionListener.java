package com.pspdfkit.listeners;

import com.pspdfkit.document.PSPDFDocument;

/**
 * Used for receiving text selection events.
 */
public interface TextSelectionListener {
    /**
     * Called when text selection has been started.
     *
     * @param document   {@link PSPDFDocument} which was loaded.
     * @param position   Position (index) of selected text in extracted page text.
     * @param length     Length of selected text.
     * @param pageIndex  Page index where text has been selected.
     * @return Return true to show the default text selection action mode, false to handle it yourself.
     */
    boolean onTextSelectionStarted(PSPDFDocument document, int position, int length, int pageIndex);

    /**
     * Called when text selection has been changed (By dragging end markers around).
     *
     * @param document   {@link PSPDFDocument} which was loaded.
     * @param position   Position (index) of selected text in extracted page text.
     * @param length     Length of selected text.
     * @param pageIndex  Page index where text has been selected.
     */
    void onTextSelectionChanged(PSPDFDocument document, int position, int length, int pageIndex);

    /**
     * Called when the text selection has ended.
     *
     * @param pageIndex Page index where text has been selected.
     */
    void onTextSelectionEnded(int pageIndex);
}
