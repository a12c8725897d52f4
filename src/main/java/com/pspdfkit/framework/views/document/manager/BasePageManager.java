/*
 * Converts each document page to a zoom-1 pixel size fitted to the viewport. Page views are then
 * measured and laid out by scaling those sizes with one shared zoom and adding the scroll offset
 * to per-page positions that subclasses supply. isScrolling advances a Scroller, clamps the
 * resulting offsets to the subclass bounds, re-lays out every child and posts a page-change
 * callback when the reported page changes. endZoom snaps a near-1 zoom back to the fitted content
 * size and re-measures children. Below zoom 1 it replays a tap at the last zoom focus.
 */
package com.pspdfkit.framework.views.document.manager;

import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.document.DocumentView.PageLayoutManager;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.MathUtils;
import com.pspdfkit.framework.views.utils.ZoomScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link PageLayoutManager} that implements zooming and touch handling.
 */
public abstract class BasePageManager extends PageLayoutManager {

    /** The spacing between pages, in pixels. */
    static final int DEFAULT_SPACING = 30;

    /**
     * Linear scroller whose current position is copied into scrollOffsetX/Y each time isScrolling
     * advances it.
     */
    protected Scroller scroller;
    protected ZoomScroller zoomScroller;

    /**
     * Size of all pages at the current zoom; subclasses compute it, and zoom changes rescale it.
     */
    protected float contentWidth, contentHeight = 0f;
    /**
     * animating is set during pinch zoom and stops isScrolling from clamping while zoomed out;
     * forceFinished, set by handleDown, stops endZoom from clearing animating;
     * setScrollEnabled(true) clears both.
     */
    protected boolean animating = false, forceFinished = false;
    /**
     * scrollOffsetX/Y are added to every page's content position in layoutPage; pendingX/Y keep
     * the last zoom focus, replayed as a tap after zooming below 1; touchedPage is the page under
     * that focus.
     */
    protected int scrollOffsetX, scrollOffsetY, pendingX, pendingY, currentPage = -1, touchedPage = -1;
    /**
     * Multiplier on pageSizes; 1 shows pages at their fitted size.
     */
    protected float zoom;
    protected List<PageSize> pageSizes;

    /**
     * Subclasses must set at the very end of their constructor.
     */
    protected float fitContentWidth, fitContentHeight;

    /**
     * Without a document, scroller, zoomScroller and pageSizes stay null, so every other method
     * expects a document to be present.
     */
    public BasePageManager(DocumentView view, int viewportWidth, int viewportHeight) {
        super(view, viewportWidth, viewportHeight);

        if (documentView.getDocument() != null) {
            zoom = 1f;

            zoomScroller = new ZoomScroller(view, this);
            scroller = new Scroller(documentView.getContext(), new LinearInterpolator());

            // Sizes here are in document units, before fitting to the viewport.
            List<PageSize> originalPageSizes = new ArrayList<>(documentView.getDocument().getPageCount());

            for (int i = 0; i < documentView.getDocument().getPageCount(); i++) {
                originalPageSizes.add(documentView.getDocument().getPageSize(i));
            }

            // Base page sizes are stored at zoom 1 and truncated to whole pixels.
            pageSizes = new ArrayList<>(documentView.getDocument().getPageCount());
            for (int i = 0; i < originalPageSizes.size(); i++) {
                int pageWidth;
                int pageHeight;
                final float scaleFactor;
                if (documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
                    // The smaller ratio makes the whole page fit. For a 1080x1920 viewport and a
                    // 612x792 page the ratios are about 1.765 and 2.424, so 1.765 wins and the
                    // height becomes 1397 px.
                    scaleFactor = Math.min((float) viewportWidth / originalPageSizes.get(i).getWidth(), (float) viewportHeight / originalPageSizes.get(i).getHeight());

                    pageWidth = (int) (scaleFactor * originalPageSizes.get(i).getWidth());
                    pageHeight = (int) (scaleFactor * originalPageSizes.get(i).getHeight());
                    // Fit to width
                } else {
                    // Every page is scaled to the viewport width and keeps its aspect ratio, so a
                    // tall page can be taller than the viewport.
                    scaleFactor = viewportWidth * 1f / (originalPageSizes.get(i).getWidth());
                    pageWidth = (int) (scaleFactor * originalPageSizes.get(i).getWidth());
                    pageHeight = (int) (scaleFactor * originalPageSizes.get(i).getHeight());
                }

                pageSizes.add(new PageSize(pageWidth, pageHeight));
            }

            // default
            if (currentPage == -1) {
                // The field starts at -1, so the first page is chosen here.
                currentPage = 0;
            }
        }
    }

    @Override
    public final void measurePage(PDFInternalPageView page) {
        // Views with no page number are left unmeasured and unplaced.
        if (page.getPageNumber() == null) {
            return;
        }
        final int pageNumber = page.getPageNumber();
        // Base size times zoom, truncated; layoutPage uses the same formula, so the layout bounds
        // match the measured size.
        int pageWidth = (int) (pageSizes.get(pageNumber).getWidth() * zoom);
        int pageHeight = (int) (pageSizes.get(pageNumber).getHeight() * zoom);

        page.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
    }

    @Override
    public final void layoutPage(PDFInternalPageView page) {
        if (page.getPageNumber() == null) {
            return;
        }
        final int pageNumber = page.getPageNumber();
        // Screen position is the scroll offset plus the subclass's content position for the page.
        final int x0 = scrollOffsetX + getPageX(pageNumber);
        final int y0 = scrollOffsetY + getPageY(pageNumber);

        final int x1 = x0 + (int) (pageSizes.get(pageNumber).getWidth() * zoom);
        final int y1 = y0 + (int) (pageSizes.get(pageNumber).getHeight() * zoom);

        page.layout(x0, y0, x1, y1);
    }

    /**
     * Returns the horizontal offset of the given page within the content.
     *
     * See {@link PDFInternalPageView#layout(int, int, int, int)}.
     */
    public int getPageX(int pageNumber) {
        // The base class places every page at 0 and reports page 0 and zero bounds; subclasses
        // override these.
        return 0;
    }

    public int getPageY(int pageNumber) {
        return 0;
    }

    @Override
    public int getMaxScrollX() {
        return 0;
    }

    @Override
    public int getMaxScrollY() {
        return 0;
    }

    public int getMinScrollX() {
        return 0;
    }

    public int getMinScrollY() {
        return 0;
    }

    @Override
    public int getPageAt(int x, int y) {
        return 0;
    }

    @Override
    public final float getPageZoom(int pageNumber) {
        return zoom;
    }

    @Override
    public final boolean handleDown() {
        // A touch stops any running scroll at once, and the flag keeps endZoom from clearing
        // animating.
        forceFinished = true;
        scroller.forceFinished(true);
        return true;
    }

    /**
     * Resets the animation flags when {@code enabled} is true.
     *
     * @param enabled {@code true} if the scroller is active.
     */
    @Override
    public final void setScrollEnabled(boolean enabled) {
        if (enabled) {
            animating = false;
            forceFinished = false;
        }
    }

    @Override
    public boolean scrollBy(int dX, int dY) {
        return false;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return false;
    }

    @Override
    public boolean handleTap(int x, int y) {
        boolean result = false;
        // Both shown getPageAt implementations add half the viewport width back, so this asks for
        // the page under the tap.
        int centeredX = x - viewportWidth / 2;
        int centeredY = y - viewportHeight / 2;

        PDFInternalPageView page = documentView.findPageView(getPageAt(centeredX, centeredY));
        // Text-block zoom only starts from zoom 1.
        if (page != null && page.getPageNumber() != null && zoom == 1f) {
            // Converts the tap into page-local coordinates: add the view's scroll, then subtract
            // the page's laid-out left and top.
            RectF rectF = page.getTextRectAt(
                    documentView.getScrollX() + x - (getPageX(page.getPageNumber()) + scrollOffsetX), documentView.getScrollY() + y - (getPageY(page.getPageNumber()) + scrollOffsetY));
            if (rectF != null) {
                int left = getPageX(page.getPageNumber()) + scrollOffsetX - documentView.getScrollX();
                // Zooms so the tapped text block fills the viewport width.
                float endZoom = viewportWidth * zoom / rectF.width();
                int startX = ZoomScroller.calculateFocus(left + (int) rectF.left, left + (int) rectF.right, 0, viewportWidth);
                zoomScroller.animateZoom(startX, y, zoom, endZoom);
                result = true;
            }
        }
        return result;
    }

    @Override
    public final boolean isScrolling() {
        // computeScrollOffset returns false once the scroller has finished, so no relayout happens
        // then.
        if (scroller.computeScrollOffset()) {
            // While a zoomed-out animation runs, offsets stay unclamped so content may sit outside
            // the normal bounds.
            if (animating && zoom < 1f) {
                scrollOffsetX = scroller.getCurrX();
                scrollOffsetY = scroller.getCurrY();
            } else {
                scrollOffsetX = MathUtils.clamp(scroller.getCurrX(), getMinScrollX(), getMaxScrollX());
                scrollOffsetY = MathUtils.clamp(scroller.getCurrY(), getMinScrollY(), getMaxScrollY());
            }

            // Page changes are tracked only at zoom 1 or more.
            if (getPageAt(0, 0) != currentPage && zoom >= 1f) {
                currentPage = getPageAt(0, 0);

                // Reset the interaction, we scrolled to a different page.
                documentView.resetInteraction();

                // Post listener for page change.
                documentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (documentView.getDocumentListener() != null && documentView.getDocument() != null) {
                            documentView.getDocumentListener().onPageChanged(documentView.getDocument(), currentPage);
                        }
                    }
                });

            }

            // Every child must be a PDFInternalPageView, or the cast throws.
            for (int i = 0; i < documentView.getChildCount(); i++) {
                PDFInternalPageView page = (PDFInternalPageView) documentView.getChildAt(i);
                layoutPage(page);
                page.refreshDisplay();
            }
            documentView.updateVisiblePages();
            // Requests another frame so the scroller keeps advancing.
            ViewCompat.postInvalidateOnAnimation(documentView);
            return true;
        }
        return false;
    }

    @Override
    public void scrollToPage(int pageNumber) {
        // do in subclass
    }

    @Override
    public void snapToPage() {
        // do in subclass
    }

    @Override
    public boolean beginZoom(int focusX, int focusY) {
        return false;
    }

    @Override
    public boolean zoomBy(float factor, int focusX, int focusY) {
        return false;
    }

    @Override
    public final void endZoom() {
        // A zoom within 0.1 of 1 (for example 0.95) snaps to exactly 1 and restores the fitted
        // content size.
        if (Math.abs(zoom - 1f) < 0.1) {
            zoom = 1f;
            contentWidth = fitContentWidth;
            contentHeight = fitContentHeight;
        }

        for (int i = 0; i < documentView.getChildCount(); i++) {
            PDFInternalPageView page = (PDFInternalPageView) documentView.getChildAt(i);
            // Measures before layout so the new zoom size is applied.
            measurePage(page);
            layoutPage(page);
            page.refreshDisplay();
            ViewCompat.postInvalidateOnAnimation(documentView);
        }

        if (zoom < 1f) {
            // After 50 ms, replays a tap at the last zoom focus; in CenteredHorizontalPageManager
            // that tap animates the zoom back to 1.
            documentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleTap(pendingX, pendingY);
                }
            }, 50);
            animating = true;
        } else {
            // reset it only we haven't overridden it
            if (!forceFinished) {
                // Left set if handleDown forced the scroller to finish.
                animating = false;
            }
        }
    }

    @Override
    public final PageSize getPageSize(int page) {
        // Returns the zoom-1 base size, not the zoomed size.
        return pageSizes.get(page);
    }
}
