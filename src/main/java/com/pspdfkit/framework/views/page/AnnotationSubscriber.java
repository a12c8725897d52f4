/*
 * Takes the page's annotation list from the load stream and stores it on the page view, then
 * refreshes the display when the stream completes; a failed load is only logged and the earlier
 * list stays in place.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.framework.utilities.PdfLog;

import java.util.List;

import rx.Subscriber;

final class AnnotationSubscriber extends Subscriber {
    final PDFInternalPageView view;

    AnnotationSubscriber(PDFInternalPageView view) {
        this.view = view;
    }

    @Override
    public void onNext(Object o) {
        view.annotations = (List) o;
    }

    @Override
    public void onCompleted() {
        view.refreshDisplay();
    }

    @Override
    public void onError(Throwable e) {
        PdfLog.logWithLevel(2, "PSPDFKit.PageView",
                "Failed to retrieve page annotations.", e);
    }
}
