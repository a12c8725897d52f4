/*
 * Passes a click on one page view to the document view's listener, along with the page index that
 * was fixed when the page view was given its page.
 */
package com.pspdfkit.framework.views.document;

import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.listeners.PageListener;

final class PageClickListener implements PageListener {
    final DocumentView documentView;
    final int pageNumber;

    PageClickListener(DocumentView documentView, int pageNumber) {
        this.documentView = documentView;
        this.pageNumber = pageNumber;
    }

    @Override
    public final boolean onClick(@Nullable MotionEvent event, @Nullable PointF point, @Nullable Annotation annotation) {
        // With no listener set, the click is reported as handled; otherwise the listener's answer
        // is returned.
        return this.documentView.documentListener == null || this.documentView.documentListener.onPageClick(this.documentView.document, this.pageNumber, event, point, annotation);
    }
}
