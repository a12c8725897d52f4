/*
 * Starts two loads for one page and hands both results to the page view on the main thread.
 * Annotations reach AnnotationSubscriber, while text rects are built on the render thread pool and
 * passed to TextRectsSubscriber or, on failure, TextRectsErrorHandler. Both subscriptions are
 * added to the view's subscriptions, so the view's reset cancels them.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.annotations.AnnotationLoader;
import com.pspdfkit.framework.text.TextRectsLoader;
import com.pspdfkit.framework.utilities.ExecutorHolder;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Fills the {@link #view} with data like annotations and text rects.
 */
public final class PageLoadTask implements Runnable {

    final PDFInternalPageView view;
    final PSPDFDocument document;
    final int pageNumber;

    public PageLoadTask(PDFInternalPageView view, PSPDFDocument document, int pageNumber) {
        this.view = view;
        this.document = document;
        this.pageNumber = pageNumber;
    }

    @Override
    public void run() {
        {
            // The annotation stream is collected into one list, so the view receives all
            // annotations in a single onNext.
            Subscription s = AnnotationLoader.loadAnnotations(document.getInternal(), pageNumber)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AnnotationSubscriber(view));
            view.subscriptions.add(s);
        }

        // Load the text rects into the `PageView`.
        {
            // defer creates the loader's stream only on subscription, so the text extraction
            // starts on the scheduler given to subscribeOn.
            final Observable textRects = Observable.defer(
                    new TextRectsLoader(document.getInternal(), pageNumber));

            FrameworkGlobals.getUtilities();
            Subscription s = textRects.toList()
                    .subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(3))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new TextRectsSubscriber(view), new TextRectsErrorHandler(view));

            view.subscriptions.add(s);
        }
    }
}
