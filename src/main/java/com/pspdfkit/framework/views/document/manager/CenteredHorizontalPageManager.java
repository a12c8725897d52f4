/*
 * Places pages in one horizontal row in which page widths scale with zoom but the 30 px gaps do
 * not, and centers shorter pages inside the tallest one. Horizontal offsets run from 0 at the
 * first page down to the viewport width minus the content width. Drags, flings and page jumps all
 * start the shared scroller, which isScrolling then applies. Pinch zoom rescales the content size
 * and shifts the offsets so the focus point stays still. Taps the base class does not handle
 * toggle the zoom between 1 and 2.5.
 */
package com.pspdfkit.framework.views.document.manager;

import android.support.v4.view.ViewCompat;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.MathUtils;
import com.pspdfkit.framework.views.utils.ZoomScroller;

/**
 * {@link BasePageManager} that lays out the pages in a horizontal row, centered vertically in the viewport, and allows for
 * scrolling and zooming.
 */
public final class CenteredHorizontalPageManager extends BasePageManager {

    /**
     * Left edge of each page at zoom 1, including gaps; pages 1080 px wide give 0, 1110, 2220.
     */
    private int[] pageOffsets;

    public CenteredHorizontalPageManager(DocumentView view, int viewportWidth, int viewportHeight) {
        super(view, viewportWidth, viewportHeight);

        // contentHeight becomes the tallest page's height.
        for (PageSize size : pageSizes) {
            if (size.getHeight() > contentHeight) {
                contentHeight = size.getHeight();
            }
        }
        // Centres the tallest page vertically.
        scrollOffsetY = (viewportHeight - (int) contentHeight) / 2;

        // Requires at least one page. Offsets are cumulative widths plus spacing.
        pageOffsets = new int[view.getDocument().getPageCount()];
        pageOffsets[0] = 0;
        for (int i = 1; i < pageOffsets.length; i++) {
            // For three 1080 px pages this gives 0, 1110 and 2220, and contentWidth is 2220 + 1080
            // = 3300.
            pageOffsets[i] = pageOffsets[i - 1] + pageSizes.get(i - 1).getWidth() + DEFAULT_SPACING;
        }

        // No spacing follows the last page.
        contentWidth = pageOffsets[view.getDocument().getPageCount() - 1] + pageSizes.get(view.getDocument().getPageCount() - 1).getWidth();

        // endZoom restores these values when the zoom snaps back to 1.
        fitContentWidth = contentWidth;
        fitContentHeight = contentHeight;
    }

    /**
     * Scrolls to the given page.
     */
    @Override
    public final void scrollToPage(int page) {
        int x0 = scrollOffsetX + getPageX(page);
        scroller.forceFinished(true);

        // Moving by -x0 puts the page's left edge at the viewport's left edge. A jump of more than
        // one page is instant, and a jump to a neighbouring page takes 200 ms.
        scroller.startScroll(scrollOffsetX, scrollOffsetY, -x0, 0, Math.abs(page - currentPage) > 1 ? 0 : 200);
        ViewCompat.postInvalidateOnAnimation(documentView);
    }

    @Override
    public final int getPageX(int pageNumber) {
        // Only page widths scale with zoom; the gaps stay at 30 px.
        return (int) ((pageOffsets[pageNumber] - pageNumber * DEFAULT_SPACING) * zoom + pageNumber * DEFAULT_SPACING);
    }

    @Override
    public final int getPageY(int pageNumber) {
        float pageHeight = pageSizes.get(pageNumber).getHeight() * zoom;
        // contentHeight already includes the zoom, so this centres the page inside the tallest one
        // and never goes negative.
        return (int) Math.max((contentHeight - pageHeight) / 2f, 0f);
    }

    @Override
    public final int getMaxScrollX() {
        return 0;
    }

    @Override
    public final int getMaxScrollY() {
        // When the content is shorter than the viewport, y ranges from 0 to the gap; when taller,
        // from the negative overflow to 0.
        return Math.max(0, viewportHeight - (int) contentHeight);
    }

    @Override
    public final int getMinScrollX() {
        // With a 1080 px viewport and 3300 px of content this is -2220, which puts the last page's
        // right edge at the viewport's right edge.
        return -(int) contentWidth + viewportWidth;
    }

    @Override
    public final int getMinScrollY() {
        return Math.min(0, viewportHeight - (int) contentHeight);
    }

    @Override
    public final int getPageAt(int x, int y) {
        // Converts to content x at the viewport center. With an offset of -1110 and a 1080 px
        // viewport, x = 0 becomes 1650, which falls in page 1.
        x += viewportWidth / 2 - scrollOffsetX;
        if (x >= getPageX(0)) {
            for (int i = 0; i < pageOffsets.length - 1; i++) {
                if (getPageX(i) <= x && x < getPageX(i + 1)) {
                    return i;
                }
            }
        } else {
            return 0;
        }

        return pageOffsets.length - 1;
    }

    // Scrolling.
    @Override
    public final boolean scrollBy(int dX, int dY) {
        // Drag deltas are negated into a zero-duration scroll, which the next isScrolling call
        // clamps and applies.
        scroller.forceFinished(true);
        // When pages fit vertically, a diagonal drag loses its vertical part.
        if (dX != 0 && dY != 0 && viewportHeight > contentHeight) {
            dY = 0;
        }
        scroller.startScroll(scrollOffsetX, scrollOffsetY, -dX, -dY, 0);
        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }

    @Override
    public final boolean fling(int velocityX, int velocityY) {
        scroller.forceFinished(true);
        if (viewportHeight > contentHeight) {
            if (velocityX != 0 && velocityY != 0) {
                velocityY = 0;
            }
            // When the content fits vertically, y is pinned to the current offset. Velocity is
            // halved, and x is bounded by the scroll range.
            scroller.fling(scrollOffsetX, scrollOffsetY, -velocityX / 2, -velocityY / 2, getMinScrollX(), 0, scrollOffsetY, scrollOffsetY);
        } else {
            scroller.fling(scrollOffsetX, scrollOffsetY, -velocityX / 2, -velocityY / 2, getMinScrollX(), 0, getMinScrollY(), getMaxScrollY());
        }
        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }

    @Override
    public final boolean handleTap(int x, int y) {
        boolean handled = super.handleTap(x, y);
        if (!handled) {
            int startY;
            // When zoomed, the tap animates back to zoom 1; otherwise it zooms to 2.5, with the y
            // focus clamped to a band or centered if the band is empty. Every tap is reported as
            // handled.
            if (zoom != 1.0f) {
                int top = (viewportHeight - (int) (contentHeight / (zoom))) / 2;
                int bottom = top + (int) (contentHeight / (zoom));
                startY = ZoomScroller.calculateFocus(top, bottom, scrollOffsetY, scrollOffsetY + (int) contentHeight);

                zoomScroller.animateZoom(x, startY, zoom, 1.0f);
            } else {
                float targetScale = 2.5f;
                int top = (int) (scrollOffsetY * 1.6666666f);
                int bottom = viewportHeight - top;
                startY = top < bottom ? MathUtils.clamp(y, top, bottom) : viewportHeight / 2;

                zoomScroller.animateZoom(x, startY, zoom, targetScale);
            }
        }
        return true;
    }

    // Zooming.
    @Override
    public final boolean beginZoom(int focusX, int focusY) {
        animating = true;
        pendingX = focusX;
        pendingY = focusY;
        // The shift by half the viewport cancels the one in getPageAt, so this is the page under
        // focusX.
        touchedPage = getPageAt(-viewportWidth / 2 + focusX, 0);
        return true;
    }

    @Override
    public final boolean zoomBy(float scaleFactor, int focusX, int focusY) {
        animating = true;
        // The factor is recomputed from the clamped zoom, so the sizes stay consistent with it.
        float newZoom = MathUtils.clampZoom(zoom * scaleFactor);
        if (newZoom != zoom) {
            scaleFactor = newZoom / zoom;
            zoom = newZoom;
            // The gaps are removed before scaling and added back after.
            contentWidth = (contentWidth -= (documentView.getPageCount() - 1) * DEFAULT_SPACING) * scaleFactor + (documentView.getPageCount() - 1) * DEFAULT_SPACING;
            // With 3 pages, 3300 px and a factor of 2, the width becomes (3300 - 60) * 2 + 60 =
            // 6540.
            contentHeight *= scaleFactor;
            int offsetX = pendingX - scrollOffsetX;
            int offsetY = pendingY - scrollOffsetY;
            // The gaps before the touched page do not scale, so they are left out of the shift
            // that keeps the focus point fixed.
            int extraOffsetX = touchedPage * DEFAULT_SPACING;
            scroller.forceFinished(true);
            scroller.startScroll(scrollOffsetX,
                    scrollOffsetY,
                    offsetX - (int) (extraOffsetX + (offsetX - extraOffsetX) * scaleFactor),
                    offsetY - (int) (offsetY * scaleFactor),
                    0);
            for (int i = 0; i < documentView.getChildCount(); i++) {
                PDFInternalPageView page = (PDFInternalPageView) documentView.getChildAt(i);
                // Layout runs before measure here, unlike in endZoom.
                layoutPage(page);
                measurePage(page);
                page.refreshDisplay();
                ViewCompat.postInvalidateOnAnimation(documentView);
            }
        }
        return true;
    }

    @Override
    public final void snapToPage() {
        // Center vertically.
        if (contentHeight <= viewportHeight) {
            // Only when the content fits vertically, this animates over 200 ms to the centered
            // offset.
            int scrollY = (viewportHeight - (int) contentHeight) / 2;
            if (scrollY != scrollOffsetY) {
                scroller.forceFinished(true);
                scroller.startScroll(scrollOffsetX, scrollOffsetY, 0, scrollY - scrollOffsetY, 200);
                ViewCompat.postInvalidateOnAnimation(documentView);
            }
        }
    }
}
