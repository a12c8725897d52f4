/*
 * Base layout for viewers that show one page at a time. The constructor scales every page to the
 * viewport once, and only the current page carries a zoom and an in-page offset (scrollX,
 * scrollY). Two scrollers cooperate: the document view's scroller moves between page origins given
 * by the subclass's getPageX and getPageY, while this class's own scroller moves the current page
 * inside the viewport. isScrolling switches currentPage once the document scroll rests exactly on
 * another page's origin; otherwise it copies the in-page scroller into scrollX and scrollY and
 * re-lays the page view. Touch handling expects handleDown first, which saves the page view and
 * scroll origin that zooming and subclass flings read.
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
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.MathUtils;
import com.pspdfkit.framework.views.utils.ZoomScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedLayoutManager extends DocumentView.PageLayoutManager {
    /**
     * Moves the current page's in-page offset at a linear rate; this is separate from the document
     * view's scroller, which moves between pages.
     */
    protected Scroller scroller;
    /**
     * Animates zoom changes; while its active flag is set, setScrollEnabled keeps freeScroll on.
     */
    protected ZoomScroller zoomScroller;

    /* Input ==================================================================================== */

    protected int savedScrollX;
    /**
     * savedScrollX and this field hold the document scroll at the last handleDown.
     */
    protected int savedScrollY;
    /**
     * Pinch start point from beginZoom; centerPage zooms back to 1 around it.
     */
    protected int touchX;
    protected int touchY;

    /* State ==================================================================================== */

    protected int currentPage = -1;

    /**
     * Zoom of the current page only; getPageZoom reports 1 for every other page.
     */
    protected float zoom;
    /**
     * Offset of the current page from its page origin, as used by computePageX and computePageY.
     */
    protected int scrollX;
    protected int scrollY;

    /**
     * While true, updateScrollPosition copies the scroller without clamping to the page's range;
     * zoomBy and beginZoom set it.
     */
    protected boolean freeScroll = false;
    /**
     * handleDown sets this while a touch is down, and snapToPage does nothing until
     * setScrollEnabled(true) or handleTap clears it.
     */
    protected boolean directionLocked = false;
    /**
     * Whether the last centerPage check found the current page at its target offsets with a zoom
     * of at least about 1.
     */
    protected boolean settled = true;
    /**
     * Whether the document scroll sat exactly on a page origin at the last check; handleTap
     * ignores taps otherwise.
     */
    protected boolean pageAligned = true;

    protected PDFInternalPageView pageView; // The page saved when starting a touch-related action

    /* Cached ================================================================================== */

    protected List<PageSize> pageSizes;

    /* Public interface ========================================================================= */

    public PagedLayoutManager(DocumentView documentView, int width, int height) {
        // Without a document the constructor returns early, leaving scroller, zoomScroller and
        // pageSizes null, so the other methods need a document. pageSizes holds each page scaled
        // to the viewport, truncated to whole pixels.
        super(documentView, width, height);

        if (documentView.getDocument() == null) {
            return;
        }

        scroller = new Scroller(documentView.getContext(), new LinearInterpolator());
        zoomScroller = new ZoomScroller(documentView, this);

        List<PageSize> source = new ArrayList<PageSize>(documentView.getDocument().getPageCount());

        for (int i = 0; i < documentView.getDocument().getPageCount(); ++i) {
            source.add(documentView.getDocument().getPageSize(i));
        }

        pageSizes = new ArrayList<PageSize>(documentView.getDocument().getPageCount());

        if (documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
            // Use the same scale factor for the both dimensions when fitting pages to the screen.
            for (int i = 0; i < source.size(); ++i) {
                // e.g. a 600x1200 page in a 1080x1920 viewport: min(1.8, 1.6) = 1.6 gives
                // 960x1920, so the whole page fits.
                float scale = Math.min((float) width / source.get(i).getWidth(), (float) height / source.get(i).getHeight());

                int w = (int) (source.get(i).getWidth() * scale);
                int h = (int) (source.get(i).getHeight() * scale);

                pageSizes.add(new PageSize(w, h));
            }
        } else {
            for (int i = 0; i < source.size(); ++i) {
                // With fit to width, the same page becomes 1080x2160 and can be taller than the
                // viewport.
                float scale = (float) width / source.get(i).getWidth();

                int w = (int) (source.get(i).getWidth() * scale);
                int h = (int) (source.get(i).getHeight() * scale);

                pageSizes.add(new PageSize(w, h));
            }
        }
    }

    @Override public final void measurePage(PDFInternalPageView pageView) {
        if (pageView == null) {
            return;
        }

        if (pageView.getPageNumber() == null) {
            return;
        }

        int i = pageView.getPageNumber();

        int width = pageSizes.get(i).getWidth();
        int height = pageSizes.get(i).getHeight();

        // Only the current page is measured at its zoom; other pages keep their scaled base size.
        if (i == currentPage) {
            width = (int) (width * zoom);
            height = (int) (height * zoom);
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        pageView.measure(widthSpec, heightSpec);
    }

    @Override
    public final void layoutPage(PDFInternalPageView pageView) {
        if (pageView == null) {
            return;
        }

        if (pageView.getPageNumber() == null) {
            return;
        }

        int i = pageView.getPageNumber();

        int width = pageSizes.get(i).getWidth();
        int height = pageSizes.get(i).getHeight();

        if (i == currentPage) {
            width = (int) (width * zoom);
            height = (int) (height * zoom);
        }

        // The position combines the page origin with the in-page or centring offset.
        int x = computePageX(i);
        int y = computePageY(i);
        pageView.layout(x, y, x + width, y + height);
    }

    @Override
    public final void scrollToPage(int page) {
        int duration = 0;

        // Nothing happens for the page that is already current. setCurrentPage resets zoom to 1,
        // then the document scroller moves to the page origin, clamped to [0, max scroll].
        // Adjacent pages, including page 0 from the initial -1, animate over 200 ms; other jumps
        // are instant.
        if (page != currentPage) {
            int oldpage = currentPage;

            setCurrentPage(page);
            documentView.requestLayout();

            int scrollX = documentView.getScroller().getCurrX();
            int deltaX = MathUtils.clamp(getPageX(page), 0, getMaxScrollX());

            int scrollY = documentView.getScroller().getCurrY();
            int deltaY = MathUtils.clamp(getPageY(page), 0, getMaxScrollY());
            if (Math.abs(page - oldpage) <= 1) {
                duration = 200;
            }
            documentView.getScroller().startScroll(scrollX, scrollY, deltaX - scrollX, deltaY - scrollY, duration);
            ViewCompat.postInvalidateOnAnimation(documentView);
        }
    }

    /**
     * Origin of a page in document scroll coordinates. Subclasses override it; the default puts
     * every page at 0.
     */
    public int getPageY(int page) {
        return 0;
    }

    public int getPageX(int page) {
        return 0;
    }

    /* Queries ================================================================================== */

    @Override
    public int getMaxScrollX() {
        return 0;
    }

    @Override
    public int getMaxScrollY() {
        return 0;
    }

    @Override
    public int getPageAt(int x, int y) {
        // Defaults for subclasses; getPageAt reports page 0 here.
        return 0;
    }

    @Override
    public final float getPageZoom(int page) {
        if (currentPage == page) {
            return zoom;
        }
        return 1.0f;
    }

    /* Scrolling ================================================================================ */

    @Override
    public boolean handleDown() {
        // Locks snapping until the touch ends, and records the current page view and the document
        // scroll.
        directionLocked = true;
        pageView = documentView.findPageView(currentPage);
        savedScrollX = documentView.getScrollX();
        savedScrollY = documentView.getScrollY();
        return true;
    }

    /** Releases the touch state once the gesture has finished. */
    @Override
    public final void setScrollEnabled(boolean finished) {
        if (finished) {
            // freeScroll is kept while zoomScroller is still active.
            if (!zoomScroller.active) {
                freeScroll = false;
            }
            directionLocked = false;
        }
    }

    @Override
    public boolean scrollBy(int dx, int dy) {
        return false;
    }

    @Override
    public boolean fling(int vx, int vy) {
        return false;
    }

    /** Zooms to the tapped text block, or toggles the zoom of the current page. */
    @Override
    public final boolean handleTap(int x, int y) {
        // Taps are ignored while the document scroll is between page origins.
        if (!pageAligned) {
            return false;
        }

        directionLocked = false;

        PDFInternalPageView pageView = documentView.findPageView(currentPage);

        // At zoom 1, a tapped text block is zoomed so its width fills the viewport.
        if (pageView != null && zoom == 1) {
            // Converts the tap into page-local coordinates: document scroll plus tap position,
            // minus where the page is laid out.
            int pageX = documentView.getScrollX() + x - computePageX(currentPage);
            int pageY = documentView.getScrollY() + y - computePageY(currentPage);

            RectF rect = pageView.getTextRectAt(pageX, pageY);

            if (rect != null) {
                // Left and right are shifted by scrollX into viewport coordinates. e.g. a 270-wide
                // block in a 1080 viewport gives newZoom 4 at zoom 1.
                int left = scrollX + (int) rect.left;
                int right = scrollX + (int) rect.right;

                int focusX = ZoomScroller.calculateFocus(left, right, 0, viewportWidth);
                float newZoom = zoom * viewportWidth / rect.width();

                zoomScroller.animateZoom(focusX, y, zoom, newZoom);
                return true;
            }
        }

        if (zoom != 1) {
            // When zooming back to 1, leftEnd and topEnd are where the unzoomed page would sit
            // centred, and left..right and top..bottom are where the zoomed page is now;
            // calculateFocus derives the pivot from both spans. The tap's own y is used when the
            // page is taller than the viewport.
            int width = pageSizes.get(currentPage).getWidth();
            int height = pageSizes.get(currentPage).getHeight();

            int left = scrollX;
            int top = scrollY;

            int leftEnd = (viewportWidth - width) / 2;
            int topEnd = (viewportHeight - height) / 2;

            int right = (int) (width * zoom + left);
            int bottom = (int) (top + height * zoom);

            int focusX = ZoomScroller.calculateFocus(leftEnd, leftEnd + width, left, right);
            int focusY = ZoomScroller.calculateFocus(topEnd, topEnd + height, top, bottom);
            zoomScroller.animateZoom(focusX, height <= viewportHeight ? focusY : y, zoom, 1f);
        } else {
            // With the pivot at marginX, the page's left edge (at scrollX) lands exactly at 0
            // after a 2.5x zoom. If the margins overlap, the viewport centre is used.
            int marginX = (int) (scrollX * 1.6666666f);
            int maxX = viewportWidth - marginX;
            int focusX = marginX >= maxX ? viewportWidth / 2 : MathUtils.clamp(x, marginX, maxX);

            int marginY = (int) (scrollY * 1.6666666f);
            int maxY = viewportHeight - marginY;
            int focusY = marginY >= maxY ? viewportHeight / 2 : MathUtils.clamp(y, marginY, maxY);

            zoomScroller.animateZoom(focusX, focusY, zoom, 2.5f);
        }
        return true;
    }

    /** Updates the current page and the scroll position inside it while the document scrolls. */
    @Override
    public final boolean isScrolling() {
        // With animate false, alignToPage only checks alignment and never starts a scroll.
        int page = getPageAt(documentView.getScrollX(), documentView.getScrollY());

        pageAligned = alignToPage(page, false);

        // While the document scroll is off any page origin, or still on the current page, the
        // in-page scroller is followed. It is read only when aligned, and true means it is still
        // running; otherwise an unsettled page gets one final position update.
        if (!pageAligned || currentPage == page) {
            settled = centerPage(false);

            if (scroller.computeScrollOffset() && pageAligned) {

                updateScrollPosition();

                if (pageView != null) {
                    pageView.refreshDisplay();
                    layoutPage(pageView);
                    ViewCompat.postInvalidateOnAnimation(documentView);
                }
                return true;
            }

            if (!settled) {
                updateScrollPosition();
            }
            return false;
        }
        // The document scroll rests exactly on another page's origin, so that page becomes current
        // with zoom reset to 1.
        setCurrentPage(page);
        ViewCompat.postInvalidateOnAnimation(documentView);

        return false;
    }

    /* Snapping ================================================================================= */

    @Override
    public final void snapToPage() {
        // Skipped while a touch is down. Otherwise the document scroll is animated onto the page
        // under it, and the current page is re-centred or zoomed back to 1 unless freeScroll is
        // set.
        if (!directionLocked) {
            int page = getPageAt(documentView.getScrollX(), documentView.getScrollY());
            pageAligned = alignToPage(page, true);
            settled = centerPage(!freeScroll);
        }
    }

    /* Zooming entry points ===================================================================== */

    @Override
    public final boolean beginZoom(int x, int y) {
        // Pinch zoom starts only when the document scroll sits on the current page's origin; that
        // result sets freeScroll and is returned.
        freeScroll = alignToPage(currentPage, false);
        touchX = x;
        touchY = y;
        return freeScroll;
    }

    @Override
    public final boolean zoomBy(float scaleFactor, int pivotX, int pivotY) {
        freeScroll = true;
        // Returns false without changes when clamping leaves the zoom where it was.
        float newZoom = MathUtils.clampZoom(zoom * scaleFactor);

        if (newZoom != zoom) {
            // The scroll below moves by the zoom actually applied.
            scaleFactor = newZoom / zoom;
            zoom = newZoom;

            // These lines keep the pivot fixed on screen: new offset = pivot - (pivot - scrollX) *
            // factor.
            int deltaX = pivotX - scrollX;
            int deltaY = pivotY - scrollY;

            // e.g. pivot 500, scrollX 100, factor 2: deltaX = 400 - 800 = -400, so scrollX becomes
            // -300. The point that was 400 into the page is now 800 in and stays at 500.
            deltaX -= (int) (deltaX * scaleFactor);
            deltaY -= (int) (deltaY * scaleFactor);

            if (null != pageView) {
                // Measured before layout so the page view gets its new zoomed size.
                measurePage(pageView);
                layoutPage(pageView);
                pageView.refreshDisplay();
                ViewCompat.postInvalidateOnAnimation(documentView);
            }

            scroller.startScroll(scrollX, scrollY, deltaX, deltaY, 0);

            return true;
        }

        return false;
    }

    @Override
    public final void endZoom() {
        // Clearing freeScroll makes updateScrollPosition clamp to the in-page range again.
        freeScroll = false;

        if (pageView != null) {
            measurePage(pageView);
            layoutPage(pageView);
            pageView.refreshDisplay();
            ViewCompat.postInvalidateOnAnimation(documentView);
        }
    }

    /**
     * In-page scroll range. For a page wider than the viewport it is [viewport - width, 0]; for a
     * narrower one it is [0, viewport - width].
     */
    protected final int getMinPageScrollX() {
        int width = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        return Math.min(viewportWidth - width, 0);
    }

    protected final int getMaxPageScrollX() {
        int width = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        return Math.max(viewportWidth - width, 0);
    }

    /**
     * The vertical ranges work the same way; e.g. a zoomed height of 3000 in a 1920 viewport gives
     * [-1080, 0].
     */
    protected final int getMinPageScrollY() {
        int height = (int) (pageSizes.get(currentPage).getHeight() * zoom);
        return Math.min(viewportHeight - height, 0);
    }

    protected final int getMaxPageScrollY() {
        int height = (int) (pageSizes.get(currentPage).getHeight() * zoom);
        return Math.max(viewportHeight - height, 0);
    }

    /* Timed aligners =========================================================================== */

    private boolean alignToPage(int page, boolean animate) {
        // Distance from the document scroll to the page origin; the result is true only when both
        // distances are 0. With animate set, the document scroller covers the distance over 200
        // ms.
        int x = getPageX(page) - documentView.getScrollX();
        int y = getPageY(page) - documentView.getScrollY();

        if (x == 0 && y == 0) {
            return true;
        } else if (animate) {
            documentView.getScroller().startScroll(documentView.getScrollX(), documentView.getScrollY(), x, y, 200);
            ViewCompat.postInvalidateOnAnimation(documentView);
        }

        return false;
    }

    /**
     * The targets centre the page on each axis where it fits and keep the current offset on an
     * axis where it overflows; e.g. a page 960 wide in a 1080 viewport gives leftEnd 60.
     */
    private boolean centerPage(boolean animated) {
        int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);

        int leftEnd = scrollX;
        int topEnd = scrollY;

        if (pageWidth <= viewportWidth) {
            leftEnd = (viewportWidth - pageWidth) / 2;
        }

        if (pageHeight <= viewportHeight) {
            topEnd = (viewportHeight - pageHeight) / 2;
        }

        // A zoom below 1, with 0.01 slack, counts as unsettled and, when animated, zooms back to 1
        // around the pinch start point.
        if (zoom + 0.01f < 1) {
            if (animated) {
                zoomScroller.animateZoom(touchX, touchY, zoom, 1f);
            }
            return false;
        } else if (scrollX == leftEnd && scrollY == topEnd) {
            return true;
        }
        // Otherwise, when animated, the page moves onto its targets over 200 ms.
        if (animated) {
            scroller.startScroll(scrollX, scrollY, leftEnd - scrollX, topEnd - scrollY, 200);
            ViewCompat.postInvalidateOnAnimation(documentView);
        }
        return false;
    }

    /**
     * Page -1, the initial currentPage, maps to page 0.
     */
    protected void setCurrentPage(int page) {
        if (page == -1) {
            page = 0;
        }

        zoom = 1;
        // These run before currentPage changes, so a newly chosen page gets its centred offsets
        // from computePageX and computePageY, while re-selecting the current page keeps its
        // offsets.
        scrollX = computePageX(page) - getPageX(page);
        scrollY = computePageY(page) - getPageY(page);
        currentPage = page;

        if (null != pageView) {
            measurePage(pageView);
            layoutPage(pageView);
            pageView.refreshDisplay();
        }
    }

    /**
     * Reads the in-page scroller; outside freeScroll the values are clamped to the page's scroll
     * range.
     */
    private void updateScrollPosition() {
        if (freeScroll) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
        } else {
            scrollX = MathUtils.clamp(scroller.getCurrX(), getMinPageScrollX(), getMaxPageScrollX());
            scrollY = MathUtils.clamp(scroller.getCurrY(), getMinPageScrollY(), getMaxPageScrollY());
        }
    }

    private int computePageX(int page) {
        int width = pageSizes.get(page).getWidth();
        // The current page sits at its in-page offset; other pages are centred, or placed at 0 if
        // wider than the viewport.
        int x = page == currentPage ? scrollX : Math.max((viewportWidth - width) / 2, 0);
        return getPageX(page) + x;
    }

    /**
     * Vertical counterpart of computePageX; it is public so that subclasses can override it with
     * their own placement.
     */
    public int computePageY(int page) {
        int height = pageSizes.get(page).getHeight();

        int y = page == currentPage ? scrollY : Math.max((viewportHeight - height) / 2, 0);

        return getPageY(page) + y;
    }

    /**
     * Returns the viewport-scaled size, not the document's own page size.
     */
    @Override public final PageSize getPageSize(int page) {
        return pageSizes.get(page);
    }
}
