/*
 * Logs a failed text-rect load and clears the page view's text rects, so getTextRectAt finds no
 * text until a later load succeeds.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.framework.utilities.PdfLog;

import rx.functions.Action1;

final class TextRectsErrorHandler implements Action1 {
    final PDFInternalPageView view;

    TextRectsErrorHandler(PDFInternalPageView view) {
        this.view = view;
    }

    @Override
    public void call(Object throwable) {
        PdfLog.logErrorLevel(1, "PSPDFKit.PageView",
                "Could not load text information of a page.", (Throwable) throwable);
        view.textRects = null;
    }
}
