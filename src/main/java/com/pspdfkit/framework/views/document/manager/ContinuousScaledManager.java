/*
 * Lays out every page of the document in one vertical column that scales as a whole, with fixed
 * gaps between pages that do not scale. The constructor precomputes each page's unscaled top
 * offset and the column size. getPageX and getPageY turn those into zoomed positions, and
 * getPageAt searches them. Vertical scroll offsets run from 0 down to negative values as the
 * reader moves down, and scrollBy, fling, scrollToPage and snapToPage drive the shared scroller
 * towards such offsets. Pinch zoom needs beginZoom first, which stores the pivot and touched page
 * that zoomBy reads.
 */
package com.pspdfkit.framework.views.document.manager;

import android.support.v4.view.ViewCompat;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.MathUtils;
import com.pspdfkit.framework.views.utils.ZoomScroller;

public final class ContinuousScaledManager extends BasePageManager {
    /**
     * Top of each page in unscaled column coordinates: the heights of earlier pages plus one
     * DEFAULT_SPACING per gap.
     */
    private int[] pageOffsets;

    public ContinuousScaledManager(DocumentView documentView, int width, int height) {
        super(documentView, width, height);

        // contentWidth is raised to the widest page, so the column is as wide as its widest page.
        for (PageSize pageSize : pageSizes) {
            if (pageSize.getWidth() > contentWidth) {
                contentWidth = pageSize.getWidth();
            }
        }

        // Centres the column horizontally; e.g. a 1080 viewport and a 960 column give 60, and a
        // wider column gives a negative offset.
        scrollOffsetX = (width - (int) contentWidth) / 2;
        pageOffsets = new int[documentView.getDocument().getPageCount()];
        // Needs at least one page. With heights 100 and 200 and spacing S, the offsets are 0,
        // 100+S and 300+2S.
        pageOffsets[0] = 0;

        for (int i = 1; i < pageOffsets.length; ++i) {
            pageOffsets[i] = pageOffsets[i - 1] + pageSizes.get(i - 1).getHeight() + DEFAULT_SPACING;
        }

        int pageCount = documentView.getDocument().getPageCount();

        // The column ends at the bottom of the last page; no gap follows it.
        contentHeight = pageOffsets[pageCount - 1] + pageSizes.get(pageCount - 1).getHeight();

        // Keeps the size at zoom 1, while contentWidth and contentHeight are later rescaled by
        // zoomBy.
        fitContentWidth = contentWidth;
        fitContentHeight = contentHeight;
    }

    @Override
    public final void scrollToPage(int page) {
        int y1 = scrollOffsetY;
        // The scroll ends at an offset of -getPageY(page), which puts the page's top at the
        // viewport's top; y2 includes the current offset so that the negated delta cancels it.
        // Adjacent pages animate over 200 ms, and farther jumps are instant.
        int y2 = getPageY(page) + y1;

        scroller.forceFinished(true);
        scroller.startScroll(
            scrollOffsetX,
            scrollOffsetY,
            0,
            -y2,
            Math.abs(page - currentPage) > 1 ? 0 : 200
        );
        ViewCompat.postInvalidateOnAnimation(documentView);
    }

    @Override
    public final int getPageX(int page) {
        float w = pageSizes.get(page).getWidth() * zoom;
        // Centres the zoomed page in the column, since contentWidth already carries the zoom from
        // zoomBy; a page wider than the column starts at 0.
        return (int) Math.max((contentWidth - w) / 2, 0);
    }

    @Override
    public final int getPageY(int page) {
        // Gaps are removed before scaling and added back after.
        int p = pageOffsets[page] - page * DEFAULT_SPACING;
        // e.g. page 2 at offset 300+2S and zoom 2 gives 600+2S.
        return (int) (p * zoom + page * DEFAULT_SPACING);
    }

    @Override
    public final int getMaxScrollX() {
        // The horizontal range is [0, viewport - column] for a narrow column and [viewport -
        // column, 0] for a wide one; getMinScrollX gives the other end.
        return Math.max(0, viewportWidth - (int) contentWidth);
    }

    @Override
    public final int getMaxScrollY() {
        return 0;
    }

    @Override
    public final int getMinScrollX() {
        return Math.min(0, viewportWidth - (int) contentWidth);
    }

    @Override
    public final int getMinScrollY() {
        // The lowest offset puts the column's bottom at the viewport's bottom; the highest is 0.
        return - (int) contentHeight + viewportHeight;
    }

    @Override
    public final int getPageAt(int x, int y) {
        // This is the content y at the viewport's vertical centre, shifted by y. beginZoom passes
        // y - viewportHeight/2 so the result is the point under the touch instead.
        int p = viewportHeight / 2 + y - scrollOffsetY;

        if (p < getPageY(0)) {
            return 0;
        }

        // A linear search in which each page owns the gap below it, and the last page takes
        // everything past its top.
        for (int i = 0; i < pageOffsets.length - 1; ++i) {
            if (getPageY(i) <= p && p < getPageY(i + 1)) {
                return i;
            }
        }
        return pageOffsets.length - 1;
    }

    @Override
    public final boolean scrollBy(int dx, int dy) {
        scroller.forceFinished(true);

        // When the column is narrower than the viewport, diagonal drags lose their horizontal part.
        if (dx != 0 && dy != 0 && viewportWidth > contentWidth) {
            dx = 0;
        }

        // A zero-duration scroll applies the drag at once; the deltas are negated.
        scroller.startScroll(scrollOffsetX, scrollOffsetY, -dx, -dy, 0);
        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }

    @Override
    public final boolean fling(int vx, int vy) {
        scroller.forceFinished(true);
        // With a narrow column, the horizontal bounds are pinned to the current offset, so the
        // fling moves only vertically. Velocities are halved and negated in both branches.
        if (viewportWidth > contentWidth) {
            if (vx != 0 && vy != 0) {
                vx = 0;
            }

            scroller.fling(scrollOffsetX, scrollOffsetY,
                    -vx / 2, -vy / 2, scrollOffsetX, scrollOffsetX, getMinScrollY(), 0);
        } else {
            scroller.fling(scrollOffsetX, scrollOffsetY,
                    -vx / 2, -vy / 2, getMinScrollX(), getMaxScrollX(), getMinScrollY(), 0);
        }
        ViewCompat.postInvalidateOnAnimation(documentView);
        return true;
    }

    @Override
    public final boolean handleTap(int x, int y) {
        if (!super.handleTap(x, y)) {
            if (zoom != 1) {
                // x1..x2 is where the column will sit at zoom 1, centred in the viewport, and
                // left..right is where it is now. calculateFocus derives the pivot from both
                // spans.
                int x1 = (viewportWidth - (int) (contentWidth / zoom)) / 2;
                int x2 = x1 + (int) (contentWidth / zoom);
                int left = scrollOffsetX;
                int right = left + (int) contentWidth;

                x1 = ZoomScroller.calculateFocus(x1, x2, left, right);

                zoomScroller.animateZoom(x1, y, zoom, 1f);
            } else {
                // At scrollOffsetX 60 the margin is 100, and a 2.5x zoom about x=100 moves the
                // column's left edge to 100 + (60 - 100) * 2.5 = 0. Taps are clamped between the
                // margins, or the viewport centre is used when the margins cross.
                int margin = (int) (scrollOffsetX * 1.6666666f);
                int maxX = viewportWidth - margin;
                int targetX = margin >= maxX ? viewportWidth / 2 : MathUtils.clamp(x, margin, maxX);
                zoomScroller.animateZoom(targetX, y, zoom, 2.5f);
            }
        }
        return true;
    }

    @Override
    public final boolean beginZoom(int x, int y) {
        animating = true;

        pendingX = x;
        pendingY = y;
        // The y passed here cancels getPageAt's half-viewport shift, so the page found is the one
        // under the touch point.
        touchedPage = getPageAt(0, -viewportHeight / 2 + y);
        return true;
    }

    @Override
    public final boolean zoomBy(float scaleFactor, int pivotX, int pivotY) {
        animating = true;

        float newZoom = MathUtils.clampZoom(zoom * scaleFactor);
        // ds is the ratio actually applied after clamping. When the clamp leaves zoom unchanged,
        // nothing happens and true is still returned.
        float ds = newZoom / zoom;
        if (newZoom != zoom) {
            zoom = newZoom;
            contentWidth *= ds;
            // Only page heights scale: the pageCount - 1 gaps are taken out, the rest is scaled by
            // ds, and the gaps are put back, matching getPageY.
            contentHeight = (contentHeight - (documentView.getPageCount() - 1) * DEFAULT_SPACING) * ds +
                (documentView.getPageCount() - 1) * DEFAULT_SPACING;

            int deltaX = pendingX - scrollOffsetX;
            int deltaY = pendingY - scrollOffsetY;

            // Keeps the pending pivot fixed on screen by scaling the distance to it by ds, except
            // for the gaps above the touched page, which stay unscaled.
            int gapsAbove = touchedPage * DEFAULT_SPACING;
            deltaY -= (int) (gapsAbove + ds * (deltaY - gapsAbove));
            deltaX -= (int) (deltaX * ds);

            scroller.forceFinished(true);
            scroller.startScroll(scrollOffsetX, scrollOffsetY, deltaX, deltaY, 0);

            // Every attached page view is laid out and measured against the new zoom, then
            // redrawn.
            for (int i = 0; i < documentView.getChildCount(); ++i) {
                PDFInternalPageView pageView = (PDFInternalPageView) documentView.getChildAt(i);

                layoutPage(pageView);
                measurePage(pageView);

                pageView.refreshDisplay();

                ViewCompat.postInvalidateOnAnimation(documentView);
            }
        }
        return true;
    }

    @Override
    public final void snapToPage() {
        // Only a column no wider than the viewport is snapped, back to its centred offset over 200
        // ms.
        if (contentWidth > viewportWidth) {
            return;
        }
        int x = (viewportWidth - (int) contentWidth) / 2;

        if (x != scrollOffsetX) {
            scroller.forceFinished(true);
            scroller.startScroll(scrollOffsetX, scrollOffsetY, x - scrollOffsetX, 0, 200);
            ViewCompat.postInvalidateOnAnimation(documentView);
        }
    }
}
