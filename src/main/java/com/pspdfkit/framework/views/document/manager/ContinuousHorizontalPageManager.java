package com.pspdfkit.framework.views.document.manager;

import android.support.v4.view.ViewCompat;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.utils.MathUtils;

/**
 * {@link PagedLayoutManager} that lays out the pages side by side horizontally and allows for swiping between pages.
 */
public class ContinuousHorizontalPageManager extends PagedLayoutManager {

    private int[] pageOffsets;
    private boolean atStart, atEnd = false;

    public ContinuousHorizontalPageManager(DocumentView view, int viewportWidth, int viewportHeight) {
        super(view, viewportWidth, viewportHeight);

        assert view.getDocument() != null;

        pageOffsets = new int[view.getDocument().getPageCount()];
        pageOffsets[0] = 0;
        for (int i = 1; i < pageOffsets.length; i++) {
            // Each page occupies a full viewport width plus 30 px, whatever its own width.
            pageOffsets[i] = pageOffsets[i - 1] + viewportWidth + 30;
        }

        // scroll to current page
        setCurrentPage(currentPage);
    }

    @Override
    public final int getPageX(int pageNumber) {
        return pageOffsets[pageNumber];
    }

    @Override
    public final int getPageY(int pageNumber) {
        return 0;
    }

    @Override
    public final int getMaxScrollX() {
        // The last page's offset is the furthest the document view scrolls.
        return documentView.getDocument() == null ? 0 : pageOffsets[documentView.getDocument().getPageCount() - 1];
    }

    @Override
    public final int getMaxScrollY() {
        return 0;
    }

    @Override
    public final int getPageAt(int x, int y) {
        x += viewportWidth / 2;
        int page = currentPage;
        for (int i = 0; i < pageOffsets.length; i++) {
            if (i == pageOffsets.length - 1) {
                page = i;
            } else if (pageOffsets[i] <= x && x < pageOffsets[i + 1]) {
                return i;
            }
        }
        return page;
    }

    @Override
    public final boolean handleDown() {
        super.handleDown();
        scroller.forceFinished(true);
        // Edge flags are taken from the current page's pan position. atStart means the left edge
        // is visible and atEnd means the right edge fits inside the viewport. scrollBy and fling
        // read these flags to decide whether to hand movement to the document view.
        atStart = scrollX >= 0;
        atEnd = (int) (pageSizes.get(this.currentPage).getWidth() * zoom + scrollX) <= viewportWidth;
        return true;
    }

    @Override
    public final boolean scrollBy(int dX, int dY) {
        final boolean edge;
        if (documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
            // In fit-to-screen any horizontal push past an edge turns the page. In fit-to-width
            // only a purely horizontal push does, so diagonal pans stay within the page.
            edge = (atStart && dX < 0) || (atEnd && dX > 0);
        } else {
            edge = (atStart && dX < 0 && dY == 0) || (atEnd && dX > 0 && dY == 0);
        }
        if ((!edge && pageAligned) || !settled) {
            scroller.startScroll(scrollX, scrollY, -dX, -dY, 0);
        } else {
            // We are trying to scroll further than we are allowed (to next page possibly),
            // so we pass the scrolling action to the documentView's scroller instead.
            documentView.getScroller().forceFinished(true);
            // The document view scrolls in the opposite direction to the page offsets, so the
            // deltas are not negated here.
            documentView.getScroller().startScroll(documentView.getScrollX(), documentView.getScrollY(), dX, dY, 0);
        }
        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }

    @Override
    public final boolean fling(int velocityX, int velocityY) {
        final boolean edge;
        if (documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
            edge = (atStart && velocityX < 0) || (atEnd && velocityX > 0);
        } else {
            edge = (atStart && velocityX < 0 && velocityY == 0) || (atEnd && velocityX > 0 && velocityY == 0);
        }
        if ((!edge && pageAligned) || !settled) {
            // A page shorter than the viewport cannot pan horizontally, so a vertical-only fling
            // keeps X pinned.
            if ((int) (pageSizes.get(this.currentPage).getHeight() * zoom) < viewportHeight && velocityX == 0) {
                scroller.fling(scrollX, scrollY, 0, -velocityY, scrollX, scrollX, scrollY, scrollY);
            } else {
                scroller.fling(scrollX, scrollY, -velocityX, -velocityY, getMinPageScrollX() * 2, getMaxPageScrollX() * 2, getMinPageScrollY() * 2, getMaxPageScrollY() * 2);
            }
        } else {
            // We are trying to fling further than we are allowed (to next page possibly),
            // so we pass the fling action to the documentView's scroller instead and snap to a correct page.
            assert documentView.getDocument() != null;
            int pageCount = documentView.getDocument().getPageCount();
            // Targets the neighbouring page in the fling direction, clamped to 0 to pageCount - 1,
            // and scrolls the document view to that page's offset over 200 ms.
            int pageNum = getPageAt(savedScrollX, savedScrollY) + (int) Math.signum(velocityX);
            pageNum = MathUtils.clamp(pageNum, 0, pageCount - 1);
            int diff = pageOffsets[pageNum] - documentView.getScrollX();
            documentView.getScroller().forceFinished(true);
            documentView.getScroller().startScroll(documentView.getScrollX(), documentView.getScrollY(), diff, 0, 200);
        }

        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }
}
