package com.pspdfkit.framework.views.document;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityManagerCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.DocumentEventHandler;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.manager.CenteredHorizontalPageManager;
import com.pspdfkit.framework.views.document.manager.ContinuousHorizontalPageManager;
import com.pspdfkit.framework.views.document.manager.ContinuousScaledManager;
import com.pspdfkit.framework.views.document.manager.VerticalScrollManager;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.page.PageLoadTask;
import com.pspdfkit.framework.views.page.PageTouchState;
import com.pspdfkit.framework.views.utils.MathUtils;
import com.pspdfkit.framework.views.utils.TouchGestureDetector;
import com.pspdfkit.framework.views.utils.ViewPool;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;

/**
 * DocumentView is a view container for a list of PDFInternalPageView objects. It manages the view-container and layout
 * of the underlying PDF pages and associated page-views.
 */
public final class DocumentView extends ViewGroup implements ViewPool.Factory {

	/**
	 * Base for the strategies that place, scroll and zoom pages. The viewport size is fixed when
	 * the manager is created on the first layout pass after setDocument.
	 */
	public abstract static class PageLayoutManager {

		public DocumentView documentView;
		public int viewportWidth;
		public int viewportHeight;

		public PageLayoutManager(DocumentView documentView, int viewportWidth, int viewportHeight) {
			this.documentView = documentView;
			this.viewportWidth = viewportWidth;
			this.viewportHeight = viewportHeight;
		}

		public abstract void measurePage(PDFInternalPageView pageView);

		public abstract void layoutPage(PDFInternalPageView pageView);

		public abstract PageSize getPageSize(int pageIndex);

		public abstract void scrollToPage(int pageIndex);

		public abstract int getPageAt(int x, int y);

		public abstract int getMaxScrollX();

		public abstract int getMaxScrollY();

		public abstract boolean isScrolling();

		public abstract boolean scrollBy(int dx, int dy);

		public abstract boolean fling(int vx, int vy);

		public abstract boolean handleDown();

		public abstract void snapToPage();

		public abstract float getPageZoom(int pageIndex);

		public abstract boolean handleTap(int x, int y);

		public abstract boolean zoomBy(float factor, int centerX, int centerY);

		public abstract boolean beginZoom(int centerX, int centerY);

		public abstract void endZoom();

		public abstract void setScrollEnabled(boolean enabled);
	}

	/** Interaction State enums. */
	public static final class InteractionState {

		/**
		 * These are plain int constants and the holder is not meant to be instantiated.
		 */
		protected InteractionState() {}

		public static final int IDLE = 1;
		public static final int TEXT_SELECTION = 2;
		public static final int ANNOTATION_EDITING = 3;
	}

	/** Direction Lock enums. */
	public static final class DirectionLock {

		protected DirectionLock() {}

		public static final int UNDECIDED = 1;
		public static final int HORIZONTAL = 2;
		public static final int VERTICAL = 3;
		public static final int DIAGONAL = 4;
	}

	/** Snaps to the current page once scrolling has finished. */
	private Runnable scrollIdleTask;

	@Nullable
	PSPDFDocument document;
	@Nullable
	protected DocumentListener documentListener;
	@NonNull
	PSPDFConfiguration configuration;

	PageLayoutManager layoutManager;
	OverScroller scroller;

	public int interactionState = InteractionState.IDLE;
	private int directionLock = DirectionLock.UNDECIDED; // Horizontal/Vertical direction lock
	private boolean touchHeld = false;
	private boolean isDragging = false;
	private boolean isZooming = false;
	private boolean touchIntercepted = true; // Whether the last event arrived through onInterceptTouchEvent.

	/** Reference touch position used for the touch slop checks. */
	protected int touchDownX, touchDownY;

	/** The detector used to detect common gestures (scroll, fling, single tap, etc) */
	@NonNull
	TouchGestureDetector gestureDetector;

	/** The detector used to detect scale gestures */
	@NonNull
	ScaleGestureDetector scaleDetector;

	// Touch parameters.
	protected int touchSlop;
	protected int maxFlingVelocity;

	// Page view management.
	protected int pageRadius;
	@Nullable
	private TextSelectionListener textSelectionListener;
	/**
	 * Scratch collections that updateVisiblePages clears and refills on every call.
	 */
	private final Set<Integer> visiblePages = new HashSet<Integer>(6);
	private final List<PDFInternalPageView> pagesToRecycle = new LinkedList<PDFInternalPageView>();
	protected ViewPool<PDFInternalPageView> pageViewPool;
	/**
	 * Stays -1 until the first setPage after layout, so that setPage(0) is never skipped as
	 * unchanged.
	 */
	private int currentPage = -1;
	/**
	 * -1 means no page was requested before the layout manager existed.
	 */
	private int pendingPage = -1;

	@NonNull
	protected EventBus eventBus = new EventBus();
	@NonNull
	protected DocumentEventHandler documentCoordinator;

	public DocumentView(Context context, @NonNull PSPDFConfiguration configuration) {
		super(context);
		// State saving is turned off for this view and for its children, so the page and scroll
		// position are not restored automatically.
		setSaveEnabled(false);
		setSaveFromParentEnabled(false);
		// ShowPage events from the bus go through setPage, with the same pending-page handling.
		this.eventBus.eventsWithType(Events.ShowPage.class).subscribe(new Action1<Events.ShowPage>() {
			@Override
			public void call(Events.ShowPage showPageEvent) {
				setPage(showPageEvent.getPage());
			}
		});
		// Init document coordinator.
		this.documentCoordinator = new DocumentEventHandler(context, this, eventBus);

		this.configuration = configuration;

		this.pageViewPool = new ViewPool<PDFInternalPageView>();
		final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		this.touchSlop = viewConfiguration.getScaledTouchSlop();
		this.maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

		this.gestureDetector = new TouchGestureDetector(context, new TouchGestureListener());
		this.gestureDetector.longPressEnabled = false;
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());

		// Low-RAM devices keep 1 page on each side of the pivot (3 page views); other devices keep
		// 2 (5 page views).
		this.pageRadius = ActivityManagerCompat.isLowRamDevice(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))) ? 1 : 2;

		this.scrollIdleTask = new Runnable() {
			@Override
			public void run() {
				// Drops any other queued copies of this task, so the snap runs once per burst of
				// posts from computeScroll and the touch handlers.
				removeCallbacks(this);
				// Snapping only happens once the scroller has finished, so a fling started after
				// posting is not cut short.
				if (layoutManager != null && scroller != null && scroller.isFinished()) {
					layoutManager.snapToPage();
				}
			}
		};
	}

	// Internal page view factory, used as callback by ViewPool
	@Override
	public final Object createPageView() {
		// The parent is passed only to resolve layout params, and attachToRoot is false. The
		// params are replaced on the next line anyway.
		PDFInternalPageView view = (PDFInternalPageView) LayoutInflater.from(getContext()).inflate(R.layout.pspdf__page_view, (ViewGroup) this.getParent(), false);
		view.setConfiguration(configuration);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewUtils.setLayoutDirectionLtr(view);
		return view;
	}

	/**
	 * A null document only drops the reference; attached page views and the pool are left as they
	 * are.
	 */
	public final void setDocument(@Nullable PSPDFDocument document) {
		this.document = document;
		if (document != null) {
			// Refresh view (cleans up existing page view objects).
			this.removeAllViewsInLayout();
			this.pageViewPool.views.clear();
			// A document shown before had its own page sizes and count: its layout manager, page and
			// scroll position are dropped, so setPage waits for the new manager.
			this.layoutManager = null;
			this.currentPage = -1;
			this.scrollTo(0, 0);
			this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself, so this block runs once per setDocument.
					ViewUtils.removeGlobalLayoutListener(getViewTreeObserver(), this);
					// Create the layout manager on the first layout pass.
					if (layoutManager == null) {
						final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
						final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
						// CONTINUOUS+HORIZONTAL uses CenteredHorizontalPageManager and
						// CONTINUOUS+other uses ContinuousScaledManager. Other modes use
						// ContinuousHorizontalPageManager when horizontal and
						// VerticalScrollManager otherwise.
						layoutManager = configuration.getScrollMode() == PageScrollMode.CONTINUOUS
								? (configuration.getScrollDirection() == PageScrollDirection.HORIZONTAL
								? new CenteredHorizontalPageManager(DocumentView.this, width, height)
								: new ContinuousScaledManager(DocumentView.this, width, height))
								: (configuration.getScrollDirection() == PageScrollDirection.HORIZONTAL
								? new ContinuousHorizontalPageManager(DocumentView.this, width, height)
								: new VerticalScrollManager(DocumentView.this, width, height));
					}
					// A new scroller is created on every document load.
					scroller = new OverScroller(getContext(), new LinearInterpolator());
					int page = pendingPage == -1 ? 0 : pendingPage;
					setPage(page);
				}
			});
			requestLayout();
		}
	}

	public final void setDocumentListener(@Nullable DocumentListener listener) {
		this.documentListener = listener;
	}

	@Nullable
	public final PSPDFDocument getDocument() {
		return this.document;
	}

	public final DocumentListener getDocumentListener() {
		return this.documentListener;
	}

	@NonNull
	public final PSPDFConfiguration getConfiguration() {
		return this.configuration;
	}

	@NonNull
	public final OverScroller getScroller() {
		// Stays null until the first global layout after setDocument.
		return scroller;
	}

	public final PageLayoutManager getLayoutManager() {
		return layoutManager;
	}

	public final boolean isInteracting() {
		return this.interactionState != InteractionState.IDLE;
	}

	@NonNull
	public final EventBus getEventBus() {
		return this.eventBus;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes whatever size the spec offers, with 0 as the fallback; the layout manager
		// sizes the pages.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		if (this.document != null && this.layoutManager != null) {
			int count = this.getChildCount();
			for (int i = 0; i < count; i++) {
				PDFInternalPageView pageView = (PDFInternalPageView) this.getChildAt(i);
				layoutManager.measurePage(pageView);
			}
		}
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		// Page positions are decided by the layout manager.
		if(this.document != null && this.layoutManager != null) {
			int count = this.getChildCount();
			for (int i = 0; i < count; i++) {
				PDFInternalPageView pageView = (PDFInternalPageView) this.getChildAt(i);
				this.layoutManager.layoutPage(pageView);
			}
		}
	}

	public final void updateVisiblePages() {
		// Skipped while the current page is zoomed below 1, so the attached views stay unchanged
		// during a zoom-out.
		if (this.document == null || this.layoutManager.getPageZoom(this.currentPage) < 1f) return;

		int pivotIndex = this.layoutManager.getPageAt(this.getScrollX(), this.getScrollY());
		int lastPage = this.document.getPageCount() - 1;
		// The window starts pageRadius before the pivot page and is cut off at the last page
		// without shifting back.
		int numVisiblePages = pageRadius * 2 + 1;
		int startIndex = Math.max(pivotIndex - pageRadius, 0);
		int endIndex = Math.min(startIndex + numVisiblePages - 1, lastPage);

		// Check for pages that are currently visible and save them.
		this.visiblePages.clear();
		this.pagesToRecycle.clear();
		for (int i = 0; i < this.getChildCount(); i++) {
			PDFInternalPageView pageView = (PDFInternalPageView) this.getChildAt(i);
			Integer pageNumber = pageView.getPageNumber();
			// Views with no page number are always recycled.
			if (pageNumber == null || pageNumber < startIndex || pageNumber > endIndex) {
				this.pagesToRecycle.add(pageView);
			} else {
				this.visiblePages.add(pageNumber);
			}
		}

		// Recycle views that are no longer in bounds.
		for (PDFInternalPageView pageView : this.pagesToRecycle) {
			this.removeViewInLayout(pageView);
			pageView.reset();
			// Keep at most a few views in the pool.
			while (this.pageViewPool.views.size() > 3) {
				this.pageViewPool.views.pop();
			}
			this.pageViewPool.views.push(pageView);
		}

		// Add pages to view if necessary.
		for (int i = startIndex; i <= endIndex; i++) {
			if (!this.visiblePages.contains(i) && this.document != null && this.layoutManager != null) {
				// Acquire page view.
				PDFInternalPageView pageView = (PDFInternalPageView) (!this.pageViewPool.views.isEmpty()
						? this.pageViewPool.views.pop()
						: this.createPageView());
				this.layoutManager.measurePage(pageView);
				pageView.setPageListener(new PageClickListener(this, i));

				// Set page on view.
				PSPDFDocument currentDocument = this.document;
				PageSize pageSize = this.layoutManager.getPageSize(i);
				// Clears any state the view kept from its previous page before the new page is
				// assigned.
				pageView.reset();
				pageView.pageSize = pageSize;
				if (currentDocument == null) {
					pageView.state = null;
					pageView.postInvalidate();
				} else {
					pageView.state = new PDFInternalPageView.PageState(currentDocument, i, this.getLayoutManager());
					// The scale can only be applied to a view that already has a size; a newly
					// inflated view skips it.
					if (pageView.getWidth() > 0 && pageView.getHeight() > 0) {
						pageView.zoomScale = (float) pageView.getWidth() / pageSize.getWidth();
						pageView.applyScale();
					}
					pageView.post(new PageLoadTask(pageView, currentDocument, i));
				}

				pageView.setEventBus(this.eventBus);
				pageView.setTextSelectionListener(this.textSelectionListener);
				layoutManager.layoutPage(pageView);
				// addViewInLayout does not request another layout, because this runs during scroll
				// and layout passes.
				this.addViewInLayout(pageView, getChildCount(), pageView.getLayoutParams(), false);
			}
		}
	}

	@Nullable
	public final PDFInternalPageView findPageView(int pageNumber) {
		PDFInternalPageView pView = null;
		for (int i = 0; i < this.getChildCount(); i++) {
			PDFInternalPageView current = (PDFInternalPageView) this.getChildAt(i);
			if (current.getPageNumber() != null && current.getPageNumber() == pageNumber) {
				pView = current;
				break;
			}
		}
		return pView;
	}

	@UiThread
	public final void setPage(int pageIndex) {
		// Set the pending page if the layout manager isn't instantiated yet. This will be set as soon as possible.
		if (this.layoutManager == null) {
			this.pendingPage = pageIndex;
		} else if (pageIndex != this.currentPage) {
			// Leave any active interaction before changing the page.
			this.resetInteraction();
			if (this.documentListener != null && this.document != null) {
				this.documentListener.onPageChanged(this.document, pageIndex);
			}
			this.layoutManager.scrollToPage(pageIndex);
			// currentPage must be updated before updateVisiblePages, which reads the zoom of the
			// current page.
			this.currentPage = pageIndex;
			// force update, so pages will be loaded, etc.
			this.updateVisiblePages();
			this.postInvalidate();
		}
	}

	public final int getPage() {
		// This is derived from the scroll position, so it can differ from currentPage during a
		// scroll. It returns -1 before the first layout.
		return layoutManager == null ? -1 : this.layoutManager.getPageAt(this.getScrollX(), this.getScrollY());
	}

	public final int getPageCount() {
		return document == null ? 0 : this.document.getPageCount();
	}

	// ##### Text Selection #####

	/** Sets a new text selection listener and passes it into all currently rendered page views. */
	public final void setTextSelectionListener(@Nullable TextSelectionListener textSelectionListener) {
		this.textSelectionListener = textSelectionListener;
		for (int i = 0; i < this.getChildCount(); i++) {
			((PDFInternalPageView) this.getChildAt(i)).setTextSelectionListener(textSelectionListener);
		}
	}

	public final void endTextSelection() {
		// End the touch state of every page view that currently has one.
		this.interactionState = InteractionState.IDLE;
		for (int i = 0; i < this.getChildCount(); i++) {
			PDFInternalPageView pageView = (PDFInternalPageView) this.getChildAt(i);
			if (pageView.overlay instanceof PageTouchState) {
				pageView.clearOverlay();
				if (pageView.textSelectionListener != null) {
					// A view without a page number is reported as page 0.
					pageView.textSelectionListener.onTextSelectionEnded(pageView.getPageNumber() != null ? pageView.getPageNumber() : 0);
				}
			}
		}
	}

	// ##### Text Selection Methods #####

	@NonNull
	public final String getSelectedText() {
		// Returns the first non-empty selection found among the page views.
		for (int i = 0; i < this.getChildCount(); i++) {
			String selection = ((PDFInternalPageView) this.getChildAt(i)).getSelectedText();
			if (!selection.isEmpty()) {
				return selection;
			}
		}
		// Returns an empty string when no page view has a selection.
		return "";
	}

	// ##### Scrolling #####

	@Override
	public final void computeScroll() {
		super.computeScroll();

		// Fixes potential race condition if computeScroll is being run
		// before document is initialized.
		if (this.document == null || this.scroller == null || this.layoutManager == null) return;

		// If we are currently scrolling, skip updates until we finish the scroll.
		if (this.layoutManager.isScrolling()) return;

		if (this.scroller.computeScrollOffset()) {
			// Set scroll value, taking care of the scroll limits of all layout managers
			int x = MathUtils.clamp(this.scroller.getCurrX(), 0, this.layoutManager.getMaxScrollX());
			int y = MathUtils.clamp(this.scroller.getCurrY(), 0, this.layoutManager.getMaxScrollY());
			this.scrollTo(x, y);
			int page = this.layoutManager.getPageAt(x, y);
			// A page passed on the way to the page that setPage already reported is not reported.
			if (page != this.currentPage && this.layoutManager.getPageAt(this.scroller.getFinalX(), this.scroller.getFinalY()) != this.currentPage) {
				this.currentPage = page;
				// The page change is reported in a posted task, so the listener runs outside the
				// draw pass. The task reads currentPage when it runs, not when it was posted.
				this.resetInteraction();
				this.post(new Runnable() {
					@Override
					public void run() {
						if (DocumentView.this.documentListener != null) {
							DocumentView.this.documentListener.onPageChanged(DocumentView.this.document, DocumentView.this.currentPage);
						}
					}
				});
			}
		} else {
			// When we stopped scrolling, post the idle task.
			this.layoutManager.isScrolling();

			this.isDragging = false;
			this.directionLock = DirectionLock.UNDECIDED;
			// No snap while a finger is down or a pinch is in progress.
			if (!this.touchHeld && !this.isZooming) {
				this.post(this.scrollIdleTask);
			}
		}
		this.updateVisiblePages();
	}

	// ##### Events #####

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		this.touchIntercepted = true;
		// With no document, every event is intercepted so that children receive nothing.
		if (this.document == null) return true;
		boolean intercepted = true;
		// While more than one pointer is down, only the scale detector sees events, and children
		// receive none.
		if (ev.getPointerCount() > 1) {
			this.scaleDetector.onTouchEvent(ev);
		} else {
			switch (MotionEventCompat.getActionMasked(ev)) {
				case MotionEvent.ACTION_DOWN:
					this.touchHeld = true;
					this.isDragging = false;
					this.touchDownX = (int) ev.getX();
					this.touchDownY = (int) ev.getY();
					// A new touch stops any fling that is running.
					this.scroller.forceFinished(true);
					intercepted = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) Math.abs(ev.getX() - this.touchDownX);
					int dy = (int) Math.abs(ev.getY() - this.touchDownY);
					this.isDragging = (dx > this.touchSlop || dy > this.touchSlop) && !this.isZooming;
					// Takes over from the children once the finger passes the slop, but only when
					// idle and not zooming. MOVE events never reach the gesture detector here.
					return this.isDragging && this.interactionState == InteractionState.IDLE;
				default:
					if (ev.getPointerCount() == 1) {
						// Clear zoom flag when one pointer is left on screen.
						this.isZooming = false;
						this.touchHeld = false;
						this.layoutManager.setScrollEnabled(true);
						if (!this.isDragging) {
							// A tap without a drag snaps to a page after 25 ms.
							this.postDelayed(this.scrollIdleTask, 25);
						}
					} else {
						this.layoutManager.setScrollEnabled(false);
					}
					intercepted = false;
					break;
			}

			if (!intercepted) {
				gestureDetector.onTouchEvent(ev);
			}
		}
		return intercepted;
	}

	@Override
	public final boolean onTouchEvent(@NonNull MotionEvent ev) {
		this.touchIntercepted = false;
		if (this.document == null) return false;
		boolean intercepted = true;
		if (ev.getPointerCount() > 1) {
			// Handle zoom attempt.
			this.scaleDetector.onTouchEvent(ev);
			intercepted = false;
		} else {
			switch (MotionEventCompat.getActionMasked(ev)) {
				case MotionEvent.ACTION_DOWN:
					// We don't handle input only listen to gestures.
					return true;
				case MotionEvent.ACTION_MOVE:
					// Trigger dragging.
					int dx = (int) Math.abs(ev.getX() - this.touchDownX);
					int dy = (int) Math.abs(ev.getY() - this.touchDownY);
					// Horizontal movement past the slop triggers even while zooming; vertical
					// movement only triggers when not zooming.
					if (dx > this.touchSlop || dy > this.touchSlop && !this.isZooming) {
						// The reference point moves to the current position, so the next trigger
						// needs another slop-sized move.
						this.touchDownX = (int) ev.getX();
						this.touchDownY = (int) ev.getY();
						this.isDragging = true;
						// Notify listeners to hide the system bars.
						this.eventBus.post(new Events.ToggleSystemBars(Events.ToggleSystemBars.HIDE));
					}
					intercepted = false;
					break;
				default:
					if (ev.getPointerCount() == 1) {
						// Clear zoom flag when one pointer is left on screen.
						this.isZooming = false;
						this.touchHeld = false;
						this.layoutManager.setScrollEnabled(true);
						if (!this.isDragging) {
							this.postDelayed(this.scrollIdleTask, 25);
						}
					} else {
						this.layoutManager.setScrollEnabled(false);
					}
					intercepted = false;
					break;
			}

			if (!intercepted) {
				gestureDetector.onTouchEvent(ev);
			}
		}
		// Every path that reaches here has set intercepted to false, so the event is always
		// reported as consumed.
		return !intercepted;
	}

	public final void resetInteraction() {
		if (this.interactionState != InteractionState.IDLE) {
			// snap back/scroll into position if in text selection mode
			this.endTextSelection();
			this.interactionState = InteractionState.IDLE;
		}
	}

	// ##### Gesture Listeners #####

	final class TouchGestureListener extends TouchGestureDetector.GestureListener {
		@Override
		public boolean onDown() {
			// Reset gesture states.
			DocumentView.this.directionLock = DirectionLock.UNDECIDED;
			// A touch that lands during a fling is claimed by the gesture detector.
			return layoutManager.handleDown();
		}

		@Override
		public boolean onScroll(float distanceX, float distanceY) {
			boolean isConsumed = false;

			// We never need to scroll when we zoom.
			if (DocumentView.this.isZooming) {
				DocumentView.this.isDragging = false;
			} else {
				// Lock scrolling to the dominant direction.
				if (DocumentView.this.directionLock == DirectionLock.UNDECIDED) {
					// The lock is decided on the first scroll of a gesture, and the dominant axis
					// must exceed twice the other.
					if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
						DocumentView.this.directionLock = DirectionLock.HORIZONTAL;
					} else if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
						DocumentView.this.directionLock = DirectionLock.VERTICAL;
					} else {
						DocumentView.this.directionLock = DirectionLock.DIAGONAL;
					}
				}

				// Truncation drops sub-pixel steps: a distance of 0.7 scrolls nothing.
				int dx = (int)distanceX;
				int dy = (int)distanceY;
				if (DocumentView.this.directionLock == DirectionLock.VERTICAL) dx = 0;
				if (DocumentView.this.directionLock == DirectionLock.HORIZONTAL) dy = 0;
				if ((DocumentView.this.isDragging || DocumentView.this.touchHeld) && DocumentView.this.scroller != null) {
					// Let concrete layout types handle scrolling.
					if (layoutManager.scrollBy(dx, dy)) {
						isConsumed = true;
					}
				}
			}
			return isConsumed;
		}

		@Override
		public boolean onFling(float velocityX, float velocityY) {
			boolean isConsumed = false;
			// We don't fling to prevent overscroll when we zoom.
			if (DocumentView.this.isZooming) {
				DocumentView.this.isDragging = false;
			} else {
				// Lock scrolling to the dominant direction.
				if (DocumentView.this.directionLock == DirectionLock.UNDECIDED) {
					if (Math.abs(velocityX) > Math.abs(velocityY) * 2) {
						DocumentView.this.directionLock = DirectionLock.HORIZONTAL;
					} else if (Math.abs(velocityY) > Math.abs(velocityX) * 2) {
						DocumentView.this.directionLock = DirectionLock.VERTICAL;
					} else {
						DocumentView.this.directionLock = DirectionLock.DIAGONAL;
					}
				}

				int vx = (int) velocityX;
				int vy = (int) velocityY;
				if (DocumentView.this.directionLock == DirectionLock.VERTICAL) vx = 0;
				if (DocumentView.this.directionLock == DirectionLock.HORIZONTAL) vy = 0;
				// Velocities are capped at the system maximum and negated because scroll offsets
				// move opposite to the finger.
				vx = MathUtils.clamp(vx, -DocumentView.this.maxFlingVelocity, DocumentView.this.maxFlingVelocity);
				vy = MathUtils.clamp(vy, -DocumentView.this.maxFlingVelocity, DocumentView.this.maxFlingVelocity);
				if (DocumentView.this.scroller != null && !DocumentView.this.isZooming) {
					if (layoutManager.fling(-vx, -vy)) {
						isConsumed = true;
					}
				}
			}
			return isConsumed;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return layoutManager.handleTap((int) e.getX(), (int) e.getY());
		}

		@Override
		public boolean onSingleTapConfirmed() {
			// Only taps that reached onTouchEvent count as document clicks; taps handled by a
			// child do not.
			if (!DocumentView.this.touchIntercepted && !DocumentView.this.isZooming) {
				if (DocumentView.this.documentListener != null) {
					DocumentView.this.documentListener.onDocumentClick();
				}
				if (DocumentView.this.isInteracting()) {
					DocumentView.this.resetInteraction();
				}
				return true;
			}
			return false;
		}
	}

	final class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			detector.getScaleFactor();
			// Returning false makes the scale detector ignore the rest of this pinch.
			DocumentView.this.isZooming = DocumentView.this.layoutManager.beginZoom((int) detector.getFocusX(), (int) detector.getFocusY());
			return DocumentView.this.isZooming;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// When this returns true, the detector resets its baseline, so the next factor is
			// relative to this event.
			return DocumentView.this.layoutManager.zoomBy(detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			detector.getScaleFactor();
			DocumentView.this.layoutManager.endZoom();
		}
	}
}
