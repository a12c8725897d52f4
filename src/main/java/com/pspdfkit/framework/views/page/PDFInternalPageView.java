/*
 * Displays one PDF page as an Android view. The page is rendered asynchronously into a bitmap that
 * stays within 1600x1600 px and is stretched by the zoom matrix; past 1.1x zoom a
 * higher-resolution tile is drawn over the visible area, and search highlights, annotations and a
 * text-selection overlay are drawn on top. PageState holds the document, page number and both
 * matrices: renderPage fills it, and the render callback applies zoomScale and calls
 * refreshDisplay, which pushes the matrices to every drawable, schedules tile renders and requests
 * a redraw. Touches go to the overlay when one exists, otherwise to a gesture detector that
 * hit-tests annotations and starts selection on long press. reset, also run on detach, cancels
 * every subscription and drops the state.
 */
package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.DocumentPageRenderer;
import com.pspdfkit.framework.model.PageDrawable;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.utilities.BitmapUtils;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.utils.PageLayoutItem;
import com.pspdfkit.framework.views.utils.ZoomTile;
import com.pspdfkit.framework.views.utils.ZoomTileBitmapFactory;
import com.pspdfkit.framework.views.utils.ZoomTileRenderAction;
import com.pspdfkit.listeners.PageListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * pageSize and state are public fields set by the owner; pageSize must be set before the first
 * size change and before renderPage, both of which read it.
 */
public class PDFInternalPageView extends View implements PageLayoutItem {

    /** Maximum size of a rendered page bitmap (in pixels). Larger pages are downscaled. */
    private static final Rect maxBounds = new Rect(0, 0, 1600, 1600);

    /** Display-relevant state of this view. */
    public static final class PageState {
        final int pageNumber;

        @NonNull
        final PSPDFDocument document;

        @NonNull
        final DocumentView.PageLayoutManager layoutManager;

        /**
         * Scales the base bitmap and, combined with pageToViewMatrix, maps page coordinates to the
         * screen; applyScale and the render callback set it to zoomScale on both axes.
         */
        @NonNull
        public final Matrix zoomMatrix;

        /**
         * Maps page coordinates to unzoomed view pixels with the y axis flipped, so page y=0 lands
         * on the bottom edge of viewRect; renderPage sets it.
         */
        @NonNull
        public final Matrix pageToViewMatrix;

        /**
         * Destination of the page bitmap in unzoomed view coordinates; null until renderPage runs,
         * and also used to clip the loading placeholder.
         */
        @Nullable
        Rect viewRect;

        /**
         * Source rect covering the whole page bitmap, always starting at 0,0.
         */
        @Nullable
        Rect pageRect;

        @Nullable
        public ZoomTile zoomTile;

        /**
         * Set by the first tryResetMatrix and never cleared, so the zoom matrix is reset at most
         * once per state.
         */
        private boolean matrixInitialized;

        /**
         * Becomes true when the first asynchronous render delivers; until then onDraw shows only
         * the loading placeholder.
         */
        @NonNull
        final AtomicBoolean rendered = new AtomicBoolean(false);

        /**
         * Snapshot of the zoom matrix; index 0 is the x scale that refreshDisplay compares with
         * the tile's scale to decide whether the tile is outdated.
         */
        @NonNull
        public final float[] matrixValues = new float[9];

        public PageState(@NonNull final PSPDFDocument document, final int pageNumber,
                         @NonNull final DocumentView.PageLayoutManager layoutManager) {
            this.document = document;
            this.pageNumber = pageNumber;
            this.layoutManager = layoutManager;

            zoomMatrix = new Matrix();
            pageToViewMatrix = new Matrix();

            // A new Matrix is the identity, so the snapshot starts with scale 1.
            updateMatrixValues();
        }

        /**
         * Must run after every change to zoomMatrix before matrixValues is read; refreshDisplay
         * calls it first.
         */
        public void updateMatrixValues() {
            zoomMatrix.getValues(matrixValues);
        }

        /** Resets the zoom matrix to the identity if it has not been initialized yet. Returns whether
         * it was reset. Calling this again has no effect. */
        public boolean tryResetMatrix() {
            if (!matrixInitialized) {
                zoomMatrix.reset();
                updateMatrixValues();
                matrixInitialized = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Receives events only while no overlay is active and the parent document view is not
     * interacting; it shares pressedAnnotation and touchHandled with onTouchEvent, which returns
     * touchHandled.
     */
    final class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            // Each press starts with no pressed annotation and claims the gesture, since returning
            // true for the down event keeps the view receiving the events that follow.
            pressedAnnotation = null;
            touchHandled = true;

            if (annotations != null) {
                // Each annotation's bounds are rounded out and grown by 10dp per side; when
                // several contain the touch, the last in the list wins. Example: bounds 100..140
                // with 10dp = 20 px accepts touches from 80 to 160.
                for (final Annotation annotation : annotations) {
                    final Context context = getContext();
                    final RectF bounds = annotation.getPagePosition().bounds;
                    final int touchBorder = ViewUtils.dpToPx(context, 10);
                    final Rect rect = new Rect();
                    bounds.roundOut(rect);
                    rect.left -= touchBorder;
                    rect.right += touchBorder;
                    rect.top -= touchBorder;
                    rect.bottom += touchBorder;
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        pressedAnnotation = annotation;
                    }
                }
            }

            return touchHandled;
        }

        @Override
        public void onShowPress(final MotionEvent event) {
            if (pressedAnnotation != null) {
                // If the annotation accepts the touch-down, touchHandled is set and a redraw is
                // posted.
                if (pressedAnnotation.onTouchDown(eventBus)) {
                    touchHandled = true;
                    postInvalidate();
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (state != null && pageListener != null) {
                // Calculate the position of the touch event on the page.
                RectF point = new RectF(e.getX(), e.getY(), e.getX(), e.getY());
                // A zero-size rect lets the rect-mapping helper carry the tap point back from view
                // to page coordinates through both matrices.
                ViewUtils.transformRectToPage(state.pageToViewMatrix, state.zoomMatrix, point);

                // The listener gets the tap first; only when it returns false does the pressed
                // annotation get it, and a tap on no annotation counts as handled.
                if (!pageListener.onClick(e, new PointF(point.left, point.top), pressedAnnotation)) {
                    touchHandled = pressedAnnotation == null || pressedAnnotation.onTap(eventBus);
                }
            } else {
                // Fallback if we can't compute the page coordinates for some reason..
                touchHandled = pressedAnnotation == null || pressedAnnotation.onTap(eventBus);
            }

            return touchHandled;
        }

        @Override
        public void onLongPress(final MotionEvent event) {
            // Selection starts only when no overlay exists yet: the document view switches to
            // text-selection mode, a PageTouchState becomes the overlay and starts at the press
            // point, and from then on onTouchEvent sends every touch to that overlay.
            if (overlay == null) {
                if (PDFInternalPageView.this.state != null) {
                    final DocumentView documentView = PDFInternalPageView.this.state.layoutManager.documentView;
                    documentView.interactionState = DocumentView.InteractionState.TEXT_SELECTION;
                }
                overlay = new PageTouchState(textSelectionListener);
                overlay.startSelection(PDFInternalPageView.this, (int) event.getX(), (int) event.getY());
                refreshDisplay();
            }
        }
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filters the scaled bitmap; its alpha carries the fade-in and is set back to 255 when the
     * fade ends.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private AnnotationRenderConfiguration renderConfiguration;

    private PageListener pageListener;
    public PageSize pageSize;
    /**
     * Base page render; passed back to BitmapUtils.obtainBitmap on each renderPage and drawn
     * through the zoom matrix.
     */
    private Bitmap bitmap;

    private int backgroundColor = Color.WHITE;
    private boolean invertColors = false;
    private boolean grayscale = false;

    @Nullable
    public PageState state;

    /**
     * -1 means no fade is running; while it holds a start time, onDraw fades the bitmap in over
     * 160 ms.
     */
    private long fadeStartTime = -1;
    private final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * Search results on this page, drawn each frame after annotations and emptied by
     * ClearSearchResults or reset.
     */
    private final Set<PageDrawable> highlights = new HashSet<>();

    @Nullable
    private SearchResult highlightedResult;
    /**
     * 0 means the highlighted result has no fade-in running.
     */
    private long highlightStartTime = 0;

    @NonNull
    CompositeSubscription subscriptions = new CompositeSubscription();

    // Holds current text selection
    @Nullable
    public PageOverlay overlay;

    /// Gesture detection
    private GestureDetectorCompat gestureDetector;
    /**
     * Annotation under the current press, found in onDown; null when the press misses every
     * annotation.
     */
    private Annotation pressedAnnotation;
    private boolean touchHandled = false;

    public PDFInternalPageView(final Context context) {
        super(context);
        initView(context);
    }

    public PDFInternalPageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PDFInternalPageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        // Turns off state saving for this view, both on its own and when the parent saves its
        // hierarchy.
        setSaveEnabled(false);
        setSaveFromParentEnabled(false);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.DKGRAY);
        // 30sp converted to pixels for the display density, used for the loading text.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, context.getResources().getDisplayMetrics()));

        gestureDetector = new GestureDetectorCompat(context, new PageGestureListener());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Until the first render delivers, only the background and a centered loading text are
        // drawn.
        if (state == null || !state.rendered.get()) {
            if (state != null && state.viewRect != null) {
                canvas.clipRect(state.viewRect);
            }
            // XOR with 0x00FFFFFF flips the RGB channels and keeps alpha, so with inverted colors
            // white 0xFFFFFFFF becomes black 0xFF000000.
            canvas.drawColor(invertColors ? backgroundColor ^ 0x00FFFFFF : backgroundColor);

            final String text = getResources().getString(R.string.pspdf__page_loading);
            final Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, canvas.getWidth() / 2 - bounds.width() / 2,
                    canvas.getHeight() / 2 - bounds.height() / 2, textPaint);
            return;
        }

        // Check if we're covered by a tile.
        boolean coveredByTile = false;
        // Example: tileOffsetX -100 with a 2000 px wide tile bitmap covers x 100..2100, so a
        // visible rect from 300 to 1300 is covered; the tile must also be above 1.1x, rendered and
        // done fading.
        if (state.zoomTile != null) {
            // The base bitmap can be skipped when a fully faded-in tile spans the whole visible
            // rect. The tile spans -tileOffsetX to -tileOffsetX + bitmap width.
            coveredByTile = state.zoomTile.scale > 1.1f && state.zoomTile.tileRendered.get() &&
                    state.zoomTile.fadeStartTime == -1 && state.zoomTile.visibleRect.left >= -state.zoomTile.tileOffsetX &&
                    state.zoomTile.visibleRect.top >= -state.zoomTile.tileOffsetY &&
                    state.zoomTile.visibleRect.left + state.zoomTile.visibleRect.width() <=
                            -state.zoomTile.tileOffsetX + state.zoomTile.tileBitmap.getWidth() &&
                    state.zoomTile.visibleRect.top + state.zoomTile.visibleRect.height() <=
                            -state.zoomTile.tileOffsetY + state.zoomTile.tileBitmap.getHeight();
        }

        // The base bitmap stays underneath while the tile is missing, outdated, fading in or not
        // covering the visible rect.
        if (!coveredByTile && bitmap != null && state.viewRect != null) {
            // During a fade the background is painted first and the bitmap alpha follows a
            // decelerate curve over 160 ms with a redraw each frame; after 160 ms the fade is
            // cleared and alpha is back at 255.
            if (fadeStartTime != -1) {
                final float animationLength = 160.f;
                final float lpos = (AnimationUtils.currentAnimationTimeMillis() - fadeStartTime) / animationLength;
                if (lpos >= 1) {
                    fadeStartTime = -1;
                    bitmapPaint.setAlpha(255);
                } else {
                    canvas.drawColor(backgroundColor);
                    bitmapPaint.setAlpha((int) (255 * interpolator.getInterpolation(lpos)));

                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }

            canvas.save();
            // The zoom matrix applies to the whole draw, so a bitmap of at most 1600 px is
            // stretched to the zoomed page size.
            canvas.concat(state.zoomMatrix);
            canvas.drawBitmap(bitmap, state.pageRect, state.viewRect, bitmapPaint);
            canvas.restore();
        }

        if (state.zoomTile != null) {
            final ZoomTile zoomTile = state.zoomTile;
            // The canvas's maximum bitmap size is read on the first draw; -1 marks a value not
            // read yet.
            if (zoomTile.maxBitmapHeight == -1) {
                zoomTile.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
            if (zoomTile.maxBitmapWidth == -1) {
                zoomTile.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            }
            // Draw the high resolution tile over the visible area when zoomed in.
            if (!(zoomTile.scale < 1.1f) && zoomTile.tileRendered.get()) {
                canvas.save();
                canvas.clipRect(zoomTile.visibleRect);
                canvas.translate(-zoomTile.tileOffsetX, -zoomTile.tileOffsetY);
                // The tile fades in linearly over 160 ms, e.g. alpha 127 after 80 ms (80/160*255 =
                // 127.5, truncated); afterwards the fade time is cleared and later draws use full
                // alpha.
                if (zoomTile.fadeStartTime != -1) {
                    final long elapsed = AnimationUtils.currentAnimationTimeMillis() - zoomTile.fadeStartTime;
                    if (elapsed > 160) {
                        zoomTile.fadeStartTime = -1;
                        zoomTile.tilePaint.setAlpha(255);
                    } else {
                        zoomTile.tilePaint.setAlpha((int) (elapsed / 160.f * 255));
                        ViewCompat.postInvalidateOnAnimation(zoomTile.pageView);
                    }
                }
                canvas.drawBitmap(zoomTile.tileBitmap, 0, 0, zoomTile.tilePaint);
                canvas.restore();
            }
        }

        // The highlighted result animates only once the document view's scroller has finished, so
        // a running scroll defers it; progress runs from 0 to 1 over 300 ms, e.g. 0.5 after 150
        // ms, and when done the start time is cleared and the result is drawn only through the
        // highlights loop.
        if (highlightedResult != null && highlightStartTime != 0 && state.layoutManager.documentView.getScroller().isFinished()) {
            final float alphaFadeDuration = 300.f;
            final float lpos = (AnimationUtils.currentAnimationTimeMillis() - highlightStartTime) / alphaFadeDuration;
            if (lpos >= 1) {
                highlightStartTime = 0;
                highlightedResult.drawAnimated(getContext(), canvas, 1);
            } else {
                highlightedResult.drawAnimated(getContext(), canvas, lpos);
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        // Drawing order is base bitmap, tile, animated result, annotations, search highlights,
        // then the overlay on top.
        if (annotations != null) {
            for (final Annotation annotation : annotations) {
                annotation.draw(getContext(), renderConfiguration, canvas);
            }
        }

        for (final PageDrawable highlight : highlights) {
            highlight.draw(getContext(), canvas);
        }

        if (overlay != null) {
            overlay.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // zoomScale is the view width over pageSize width; e.g. a 1080 px wide view for a pageSize
        // 540 wide gives 2. pageSize must already be set here.
        zoomScale = (float) w / pageSize.getWidth();
        applyScale();
    }

    /** Renders the page if it has no render yet, otherwise scales the render to zoomScale. */
    public final void applyScale() {
        // Initialize matrix & render page, if necessary.
        if (state == null || !state.rendered.get()) {
            // A render already in progress is not restarted; its callback applies the current
            // zoomScale when it delivers.
            if (renderSubscription == null || renderSubscription.isUnsubscribed()) {
                renderPage();
            }
        } else if (state.rendered.get()) {
            // Scale the current render with new scale.
            state.zoomMatrix.setScale(zoomScale, zoomScale);
            refreshDisplay();
        }
    }

    @Nullable
    public Integer getPageNumber() {
        return state == null ? null : state.pageNumber;
    }

    /** At the moment only one listener per {@link PDFInternalPageView} is supported. */
    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    /**
     * Update this pageview with a new configuration.
     */
    public void setConfiguration(PSPDFConfiguration configuration) {
        // Takes effect for renders started later; the current bitmap and tile keep their old
        // colors until renderPage runs again.
        this.backgroundColor = configuration.getBackgroundColor();
        this.invertColors = configuration.isInvertColors();
        this.grayscale = configuration.isToGrayscale();
        // The loading text color is inverted the same way as the background.
        this.textPaint.setColor(invertColors ? Color.DKGRAY ^ 0x00FFFFFF : Color.DKGRAY);
        renderConfiguration = configuration.getAnnotationRenderConfiguration();
        // Falls back to a default configuration built from the context when none is configured.
        if (renderConfiguration == null) {
            renderConfiguration = new AnnotationRenderConfiguration.Builder(getContext()).build();
        }
    }

    @Nullable
    public PSPDFDocument getDocument() {
        return state == null ? null : state.document;
    }

    private EventBus eventBus;

    // Holds the current scale of the PDFInternalPageView. We calculate it by dividing the current width by the width of the page.
    public float zoomScale = 1f;

    public float getCurrentScale() {
        return zoomScale;
    }

    /**
     * Both subscriptions live in subscriptions until reset, and each call adds a new pair.
     */
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;

        // Remove search highlights when the search results are cleared.
        subscriptions.add(eventBus.eventsWithTypeMainThread(Events.ClearSearchResults.class)
                .subscribe(new Action1<Events.ClearSearchResults>() {
                    @Override
                    public void call(final Events.ClearSearchResults event) {
                        highlights.clear();
                        refreshDisplay();
                    }
                }));

        // Highlight new search results that are on this page.
        subscriptions.add(eventBus.eventsWithTypeMainThread(Events.NewSearchResults.class)
                .subscribe(new Action1<Events.NewSearchResults>() {
                    @Override
                    public void call(final Events.NewSearchResults event) {
                        for (final SearchResult result : event.results) {
                            // Only results on this page are kept; a result flagged highlighted
                            // restarts the 300 ms fade-in in onDraw, and if several are flagged
                            // the last one wins.
                            if (result.pageNumber == getPageNumber()) {
                                if (result.highlighted) {
                                    highlightStartTime = AnimationUtils.currentAnimationTimeMillis();
                                    highlightedResult = result;
                                }
                                highlights.add(result);
                            }
                        }
                        refreshDisplay();
                    }
                }));
    }

    public TextSelectionListener textSelectionListener;

    public void setTextSelectionListener(@Nullable final TextSelectionListener textSelectionListener) {
        this.textSelectionListener = textSelectionListener;
    }

    @NonNull
    public String getSelectedText() {
        // Text exists only for a PageTouchState overlay with a selection; it is read from the
        // document by the selection's start index and length, otherwise the result is empty.
        if (overlay instanceof PageTouchState) {
            final PageTouchState touchState = (PageTouchState) overlay;
            return touchState.selection == null ? "" : touchState.document.getPageText(touchState.pageNumber,
                    touchState.selection.getIndex(), touchState.selection.getLength());
        }

        return "";
    }

    /** List of all text rects displayed on the PDF page. */
    @Nullable
    List<RectF> textRects;

    /** List of all annotations of the specific page. */
    @Nullable
    List<Annotation> annotations;

    @Override
    public boolean performClick() {
        // Notifies the listener with no event, point or annotation, and always reports the click
        // as handled.
        if (pageListener != null) {
            pageListener.onClick(null, null, null);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // Reset for every event; gesture callbacks may set it while the detector runs, and that
        // value is returned.
        touchHandled = false;

        // An active overlay takes every touch; otherwise gestures are skipped while the parent,
        // which must be a DocumentView, is interacting.
        if (overlay != null) {
            touchHandled = overlay.handleTouch(event);
        } else if (((DocumentView) getParent()).isInteracting()) {
            // The document view is interacting, don't try to process a click.
            touchHandled = false;
        } else {
            gestureDetector.onTouchEvent(event);
        }

        return touchHandled;
    }

    /** Returns the rectangle of selectable text {@link RectF} at a screen location (x, y) */
    @Nullable
    public final RectF getTextRectAt(final int x, final int y) {
        if (textRects == null || state == null) {
            return null;
        }

        final RectF dst = new RectF();
        // Returns the first text rect, in view coordinates, whose box enlarged by 4dp contains the
        // point; the negative inset grows the rect, e.g. 4dp = 8 px at 2x density, and the
        // returned rect includes that growth.
        for (final RectF textRect : textRects) {
            // Map the text rect from page coordinates to view coordinates.
            ViewUtils.mapRectThroughMatrices(state.pageToViewMatrix, state.zoomMatrix, textRect, dst);

            // Enlarge the hit box by 4dp on each side, this makes it easier to start a selection.
            final int inset = -ViewUtils.dpToPx(getContext(), 4);
            dst.inset(inset, inset);
            if (dst.contains(x, y)) {
                return dst;
            }
        }
        return null;
    }

    /** Returns the current {@link com.pspdfkit.framework.views.page.PDFInternalPageView.PageState}, if set. */
    @Nullable
    public PageState getCurrentState() {
        return state;
    }

    public final void clearOverlay() {
        // The overlay is dropped only when a state exists, but the display is refreshed either
        // way.
        if (state != null && overlay != null) {
            //release selection
            overlay = null;
        }
        refreshDisplay();
    }

    @Override
    public final void reset() {
        // The page render is cancelled first so its callback cannot run against the cleared view.
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }

        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();

        if (state != null) {
            state.tryResetMatrix();
            // The zoom tile's resources are released before the state is dropped.
            if (state.zoomTile != null) {
                state.zoomTile.release();
                state.zoomTile = null;
            }
            state = null;
        }

        highlights.clear();
        annotations = null;
        textRects = null;
        overlay = null;
        textSelectionListener = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, the view shows nothing until a new state is set and renderPage runs.
        reset();
    }

    @Nullable
    private Subscription renderSubscription;

    /**
     * Does nothing without a state, and throws if pageSize has a zero width or height.
     */
    public final void renderPage() {
        if (state == null) {
            return;
        }
        // Any earlier render is cancelled so only the latest one updates the state.
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
        }

        // Calculate bounds of where to render, in view coordinates.
        if (pageSize.getWidth() == 0 || pageSize.getHeight() == 0) {
            throw new IllegalStateException("Render page has been called before layout!");
        }
        final Rect viewRect = new Rect(0, 0, pageSize.getWidth(), pageSize.getHeight());

        final Rect pageRect;
        // The page bitmap is kept within 1600x1600 at the page's aspect ratio.
        if (viewRect.width() < maxBounds.width() && viewRect.height() < maxBounds.height()) {
            pageRect = new Rect(viewRect);
        } else {
            // Calculate scaled view rectangle, in view coordinates.
            final float scale;
            // Since maxBounds is square, this is true when the width is at least the height.
            final boolean widthIsBigger = (float) viewRect.width() / viewRect.height() >=
                    (float) maxBounds.width() / maxBounds.height();
            if (widthIsBigger) {
                scale = (float) maxBounds.width() / viewRect.width();
            } else {
                scale = (float) maxBounds.height() / viewRect.height();
            }
            final int xSize = (int) (viewRect.width() * scale);
            final int ySize = (int) (viewRect.height() * scale);
            final int left = (int) (maxBounds.left + (maxBounds.width() - xSize) / 2f);
            final int top = (int) (maxBounds.top + (maxBounds.height() - ySize) / 2f);
            pageRect = new Rect(left, top, left + xSize, top + ySize);
        }

        // pageRect needs *also* to be zeroed, but viewRect does not.
        pageRect.offsetTo(0, 0);

        state.viewRect = viewRect;
        state.pageRect = pageRect;

        // This local shadows the field: the field sized viewRect, while this is the document's own
        // size for the page.
        final PageSize pageSize = state.document.getPageSize(state.pageNumber);

        // Initialize the page to `view` transformation matrix
        final float xScale = (float) state.viewRect.width() / pageSize.getWidth();
        final float yScale = (float) -state.viewRect.height() / pageSize.getHeight();
        state.pageToViewMatrix.setScale(xScale, yScale);
        state.pageToViewMatrix.postTranslate(0, state.viewRect.height());

        // Replace the current zoom tile with a new one.
        if (state.zoomTile != null) {
            state.zoomTile.release();
        }
        // A new tile is built for each render with the current colors, grayscale flag and
        // viewRect, after the old tile's resources are released.
        state.zoomTile = new ZoomTile(this, state.document.getInternal(), state.pageNumber,
                backgroundColor, state.viewRect, invertColors, grayscale);
        ViewCompat.postInvalidateOnAnimation(this);

        //get offscreen bitmap
        bitmap = BitmapUtils.obtainBitmap(bitmap, pageRect.width(), pageRect.height());

        // Asynchronously render the page into the bitmap.
        renderSubscription = DocumentPageRenderer.renderHighPriority(getContext(), state.document.getInternal(), state.pageNumber,
                bitmap, backgroundColor, invertColors, grayscale)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(final Object o) {
                        // If reset ran before the result arrived, the render is ignored.
                        if (state == null) {
                            return;
                        }

                        renderSubscription = null;
                        // The first completed render resets the zoom matrix once, marks the state
                        // rendered so onDraw shows the bitmap, and applies the current zoomScale.
                        state.tryResetMatrix();
                        state.rendered.set(true);

                        state.zoomMatrix.setScale(zoomScale, zoomScale);
                        refreshDisplay();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed render is only logged; the state stays unrendered, so the
                        // loading text remains.
                        PdfLog.logErrorLevel(1, "PSPDFKit.PageView",
                                "Failed to render page: " + throwable.getMessage());
                    }
                });
    }

    /**
     * Must run after any zoom matrix change. It snapshots the matrix, reschedules the zoom tile,
     * and pushes both matrices to annotations, highlights and the overlay before posting a redraw;
     * it does nothing without a state.
     */
    public final void refreshDisplay() {
        if (state == null) {
            return;
        }
        state.updateMatrixValues();
        if (state.zoomTile != null) {
            final ZoomTile zoomTile = state.zoomTile;
            final float newScale = state.matrixValues[0];
            // A changed zoom level makes the current tile outdated.
            if (zoomTile.scale != newScale) {
                zoomTile.tileRendered.set(false);
            }
            zoomTile.scale = newScale;
            // A tile renders only above 1.1x and while part of the view is on screen;
            // getLocalVisibleRect also fills visibleRect with that part, and any pending tile
            // render is cancelled so only the newest runs.
            if (zoomTile.scale > 1.1f && zoomTile.pageView.getLocalVisibleRect(zoomTile.visibleRect)) {
                final float scale = zoomTile.scale;
                if (zoomTile.renderSubscription != null) {
                    zoomTile.renderSubscription.unsubscribe();
                    zoomTile.renderSubscription = null;
                }
                // Full page size in pixels at the current scale, e.g. page bounds 600x800 at 2x
                // give 1200x1600.
                final int scaledWidth = (int) (zoomTile.pageBounds.width() * scale);
                final int scaledHeight = (int) (scale * zoomTile.pageBounds.height());

                // Render a tile larger than the visible area, centered on it.
                final int tileWidth;
                final int tileHeight;
                // The tile is twice the visible size, or 1.5 times above 1920 px, and is clamped.
                if (zoomTile.visibleRect.width() <= 1920 && zoomTile.visibleRect.height() <= 1920) {
                    tileWidth = zoomTile.clampWidth((int) (zoomTile.visibleRect.width() * 2f));
                    tileHeight = zoomTile.clampHeight((int) (zoomTile.visibleRect.height() * 2f));
                } else {
                    tileWidth = zoomTile.clampWidth((int) (zoomTile.visibleRect.width() * 1.5f));
                    tileHeight = zoomTile.clampHeight((int) (zoomTile.visibleRect.height() * 1.5f));
                }
                // The tile starts half its extra size before the visible rect, stored negated;
                // e.g. a visible rect 1000 px wide at left 1500 with a 2000 px tile gives tileX =
                // -1500 + 500 = -1000, so the tile starts at x 1000.
                final int tileX = -zoomTile.visibleRect.left + (tileWidth - zoomTile.visibleRect.width()) / 2;
                final int tileY = -zoomTile.visibleRect.top + (tileHeight - zoomTile.visibleRect.height()) / 2;

                // defer obtains the tile bitmap only when the render is subscribed.
                final Observable bitmapSource = Observable.defer(new ZoomTileBitmapFactory(zoomTile, tileWidth, tileHeight));
                // The render starts 100 ms after subscribing; since every refresh cancels the
                // previous tile render, quick zoom changes render only the last tile.
                zoomTile.renderSubscription = DocumentPageRenderer.renderTile(zoomTile.document, zoomTile.pageNumber,
                        zoomTile.backgroundColor, bitmapSource, tileX, tileY, scaledWidth, scaledHeight,
                        zoomTile.invertColors, zoomTile.grayscale)
                        .delaySubscription(100, TimeUnit.MILLISECONDS)
                        .subscribe(new ZoomTileRenderAction(zoomTile, tileX, tileY));
            } else if (zoomTile.renderSubscription != null) {
                zoomTile.renderSubscription.unsubscribe();
                zoomTile.renderSubscription = null;
            }
        }

        if (annotations != null) {
            for (Annotation annotation : annotations) {
                annotation.updateDisplay(state.pageToViewMatrix, state.zoomMatrix);
            }
        }

        for (PageDrawable highlight : highlights) {
            highlight.updateDisplay(state.pageToViewMatrix, state.zoomMatrix);
        }

        if (overlay != null) {
            overlay.updateDisplay(state.pageToViewMatrix, state.zoomMatrix);
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }
}
