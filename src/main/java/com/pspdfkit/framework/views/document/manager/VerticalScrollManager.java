/*
 * Shows one page at a time, with pages stacked vertically in the document scroll in slots of the
 * viewport height plus 30 pixels. Neighbouring pages are placed so that scrolling up reveals the
 * bottom of the previous page and scrolling down reveals the top of the next. handleDown records
 * whether the current page is at its top or bottom edge. scrollBy and fling then either move the
 * page inside the viewport with the in-page scroller or hand the gesture to the document scroller
 * to reach the neighbouring page.
 */
package com.pspdfkit.framework.views.document.manager;

import android.support.v4.view.ViewCompat;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.utils.MathUtils;

public class VerticalScrollManager extends PagedLayoutManager {
    /**
     * Origin of each page slot in document scroll coordinates.
     */
    private int[] pageOffsets;

    /**
     * handleDown sets these: atStart when the current page's top edge is at or below the
     * viewport's top, and atEnd when its bottom edge is at or above the viewport's bottom.
     */
    private boolean atStart;
    private boolean atEnd = false;

    public VerticalScrollManager(DocumentView documentView, int width, int height) {
        super(documentView, width, height);
        assert documentView.getDocument() != null;
        int pageCount = documentView.getDocument().getPageCount();
        pageOffsets = new int[pageCount];

        // Needs at least one page; with a 1920 viewport the origins are 0, 1950 and 3900.
        pageOffsets[0] = 0;

        for (int i = 1; i < pageOffsets.length; ++i) {
            // Offsets step by the viewport height, not the page height.
            pageOffsets[i] = pageOffsets[i - 1] + height + 30;
        }

        // currentPage is still -1 here, so page 0 becomes current.
        setCurrentPage(currentPage);
    }

    @Override
    public final int computePageY(int page) {
        int height = pageSizes.get(page).getHeight();

        int y;

        // Earlier pages show their bottom edge at the slot's bottom when taller than the viewport
        // and are centred otherwise; later pages are centred or top-aligned.
        if (page < currentPage && currentPage != -1) {
            y = viewportHeight > height ? (viewportHeight - height) / 2 : (viewportHeight - height);
        } else if (page == currentPage) {
            y = scrollY;
        } else {
            y = Math.max((viewportHeight - height) / 2, 0);
        }
        return y + getPageY(page);
    }

    @Override
    public final int getPageX(int page) {
        return 0;
    }

    @Override
    public final int getPageY(int page) {
        return pageOffsets[page];
    }

    @Override
    public final int getMaxScrollX() {
        return 0;
    }

    @Override
    public final int getMaxScrollY() {
        assert documentView.getDocument() != null;
        int pageCount = documentView.getDocument().getPageCount() - 1;
        // The largest document scroll brings the last page's slot to the top.
        return pageOffsets[pageCount];
    }

    @Override
    public final int getPageAt(int x, int y) {
        // The slot containing the viewport's vertical centre wins; anything not matched earlier
        // returns the last page.
        int p = y + viewportHeight / 2;
        int z = currentPage;

        for (int i = 0; i < pageOffsets.length; ++i) {
            if (i == pageOffsets.length - 1) {
                z = i;
                break;
            }
            if (pageOffsets[i] <= p && p < pageOffsets[i + 1]) {
                z = i;
                break;
            }
        }

        return z;
    }

    @Override
    public final boolean handleDown() {
        super.handleDown();
        // Stops any in-page motion so the new gesture starts from where the page is now.
        scroller.forceFinished(true);

        atStart = scrollY >= 0;
        atEnd = (int) (pageSizes.get(currentPage).getHeight() * zoom + scrollY) <= viewportHeight;
        return true;
    }

    @Override
    public final boolean scrollBy(int dx, int dy) {
        // The drag moves the page inside the viewport unless it pushes past an edge recorded at
        // touch-down (dy < 0 at the top, dy > 0 at the bottom) or the document scroll is off a
        // page origin. In fit-to-width mode, only purely vertical drags pass an edge, and an
        // unsettled page always scrolls internally. Otherwise the document scroller takes the raw
        // delta.
        if ((!((documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN)
                ? ((atStart && dy < 0) || (atEnd && dy > 0))
                : ((atStart && dy < 0 && dx == 0) || (atEnd && dy > 0 && dx == 0))
        ) && pageAligned) || !settled) {
            scroller.startScroll(scrollX, scrollY, -dx, -dy, 0);
        } else {
            documentView.getScroller().startScroll(documentView.getScrollX(), documentView.getScrollY(), dx, dy, 0);
        }
        ViewCompat.postInvalidateOnAnimation(documentView);

        return true;
    }

    @Override
    public final boolean fling(int vx, int vy) {
        if ((!((documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN)
                ? ((atStart && vy < 0) || (atEnd && vy > 0))
                : ((atStart && vy < 0 && vx == 0) || (atEnd && vy > 0 && vx == 0))
        ) && pageAligned) || !settled) {
            if ((int) (pageSizes.get(currentPage).getWidth() * zoom) < viewportWidth && vy == 0) {
                scroller.fling(scrollX, scrollY, -vx, 0, scrollX, scrollX, scrollY, scrollY);
            } else {
                // The bounds are twice the in-page ranges; updateScrollPosition clamps what it
                // reads back unless freeScroll is set.
                scroller.fling(scrollX, scrollY, -vx, -vy,
                    getMinPageScrollX() * 2, getMaxPageScrollX() * 2,
                    getMinPageScrollY() * 2, getMaxPageScrollY() * 2);
            }
        } else {
            assert documentView.getDocument() != null;
            int pageCount = documentView.getDocument().getPageCount();

            // Page flip to the page under the touch-down scroll, moved one step in the fling's
            // vertical direction and clamped to the document. e.g. from page 3, a positive vy
            // targets page 4 and a zero vy realigns page 3.
            int targetPage = MathUtils.clamp(getPageAt(savedScrollX, savedScrollY) + (int) Math.signum(vy), 0, pageCount - 1);
            int dy = pageOffsets[targetPage] - documentView.getScrollY();
            documentView.getScroller().startScroll(documentView.getScrollX(), documentView.getScrollY(), 0, dy, 200);
        }

        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }
}
