/*
 * Stores the loaded text rects on the page view, where getTextRectAt hit-tests them.
 */
package com.pspdfkit.framework.views.page;

import java.util.List;

import rx.functions.Action1;

final class TextRectsSubscriber implements Action1 {
    final PDFInternalPageView view;

    TextRectsSubscriber(PDFInternalPageView view) {
        this.view = view;
    }

    @Override
    public void call(Object o) {
        view.textRects = (List) o;
    }
}
