package com.pspdfkit.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.DocumentPageRenderer;
import com.pspdfkit.framework.utilities.BitmapUtils;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.utils.PagePlaceholderDrawable;
import com.pspdfkit.framework.views.utils.ThumbnailDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Slider-like view that displays thumbnails for the pages of the document.
 */
public class PSPDFThumbnailBar extends ViewGroup {

    private static final int MAX_THUMBNAIL_COUNT = 25;

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (document == null) {
                return false;
            }
            // We're trying to map current x-coordinate to page index. The last child is the page
            // indicator, not a thumbnail.
            int thumbnailCount = getChildCount() - 1;
            int gapCount = Math.max(0, thumbnailCount - 1);
            int thumbnailBarWidth = thumbnailCount * thumbnailWidth + gapCount * spacing;
            int paddingLeft = (getWidth() - thumbnailBarWidth) / 2;
            float pageWidth = (float) thumbnailBarWidth / document.getPageCount();

            float positionOnPageIndicator = e2.getX();
            positionOnPageIndicator = Math.max((int) positionOnPageIndicator - paddingLeft, 0);
            int pageIndex = (int) (positionOnPageIndicator / pageWidth);

            // If this page is not actually shown as a thumbnail, use the first thumbnail to the
            // right of this page instead.
            if (!pageIndices.contains(pageIndex)) {
                for (int i = 0; i < pageIndices.size(); ++i) {
                    int cur = pageIndices.get(i);
                    // We reached the last element of the list, so there is no thumbnail to the
                    // right. Therefore, use the last thumbnail.
                    if (i == pageIndices.size() - 1) {
                        pageIndex = cur;
                        break;
                    }
                    // If the current index is larger than the one we are looking for, use it.
                    if (cur > pageIndex) {
                        pageIndex = cur;
                        break;
                    }
                }
            }

            // Set current page and dispatch ShowPage-Event.
            if (pageIndex != currentPage) {
                setCurrentPage(pageIndex);
                eventBus.post(new Events.ShowPage(pageIndex, true));
            }

            // Consume the scroll event.
            return true;
        }
    }

    static class ImageViewClickHandler implements OnClickListener {
        private final int pageIndex;
        private final EventBus eventBus;

        public ImageViewClickHandler(@NonNull EventBus eventBus, int pageIndex) {
            this.pageIndex = pageIndex;
            this.eventBus = eventBus;
        }

        @Override
        public void onClick(View v) {
            eventBus.post(new Events.ShowPage(pageIndex));
        }
    }

    static class SavedState extends BaseSavedState {
        /** Saved thumbnail bar theme configuration. */
        ThumbnailBarThemeConfiguration themeConfiguration;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            themeConfiguration = in.readParcelable(ThumbnailBarThemeConfiguration.class.getClassLoader());
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(themeConfiguration, 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    // Painters
    private Paint borderPaint;
    private ImageView pageIndicator;
    // Colors
    private int backgroundColor;

    private boolean toGrayscale;
    private boolean invertColors;

    // Rendering
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int spacing;
    private int padding;
    // Event Handling
    private GestureDetector gestureDetector;
    private int currentPage = 0;

    // ThemeConfiguration for the ThumbnailBar.
    private ThumbnailBarThemeConfiguration themeConfiguration;
    // Render subscriptions.
    private List<Subscription> subscriptions;
    // Subscription for the page indicator.
    @Nullable
    private Subscription renderSubscription;
    // Current document.
    @Nullable
    private PSPDFDocument document;
    // Contains the page indices each ImageView corresponds to.
    private List<Integer> pageIndices;
    // Event bus for broadcasting events.
    private EventBus eventBus;

    public PSPDFThumbnailBar(Context context) {
        this(context, null);
    }

    public PSPDFThumbnailBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pspdf__thumbnailBarStyle);
    }

    public PSPDFThumbnailBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PSPDFThumbnailBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs);
    }

    private void initialize(Context context) {
        // If the theme configuration isn't set, then gather the configuration from the theme.
        if (themeConfiguration == null) {
            themeConfiguration = new ThumbnailBarThemeConfiguration.Builder(context).build();
        }

        setBackgroundColor(themeConfiguration.getBackgroundColor());

        // Set gesture detectors.
        gestureDetector = new GestureDetector(context, new GestureListener());
        // With long press enabled, GestureDetector stops reporting scrolls once a press is held,
        // which would freeze dragging across the bar.
        gestureDetector.setIsLongpressEnabled(false);

        // Init borderPaint.
        borderPaint = new Paint();
        borderPaint.setColor(themeConfiguration.getThumbnailBorderColor());
        borderPaint.setStyle(Paint.Style.STROKE);
        float scale = context.getResources().getDisplayMetrics().density;
        // A stroke width equal to the density is 1dp.
        borderPaint.setStrokeWidth(scale); // 1dp

        thumbnailWidth = themeConfiguration.getThumbnailWidth();
        thumbnailHeight = themeConfiguration.getThumbnailHeight();
        // Note that we need to be aware of the screen density here.
        // spacing = 4dp and padding = 8dp.
        spacing = (int) (4 * scale);
        padding = (int) (8 * scale);

        renderSubscription = null;
    }

    /**
     * Sets a new thumbnail bar theme configuration. This overrides the theme and thus should only
     * be used if finer control of the facade is needed.
     *
     * @param themeConfiguration a #ThumbnailBarThemeConfiguration instance.
     */
    public void setThemeConfiguration(ThumbnailBarThemeConfiguration themeConfiguration) {
        this.themeConfiguration = themeConfiguration;
        initialize(getContext());
    }

    public void setDocument(@NonNull PSPDFDocument document, @NonNull PSPDFConfiguration configuration, @NonNull EventBus eventBus) {
        // A GONE bar keeps its previous document and event bus.
        if (getVisibility() != GONE) {
            this.document = document;
            this.eventBus = eventBus;
            // Current settings.
            backgroundColor = configuration.getBackgroundColor();
            invertColors = configuration.isInvertColors();
            toGrayscale = configuration.isToGrayscale();

            removeAllViews();
            // reloadThumbnails needs a measured width. When the view has no size yet, the work is
            // deferred to the first global layout, and the listener removes itself so it runs
            // once.
            if (getWidth() > 0 && getHeight() > 0) { // Defer only if the size is currently zero.
                reloadThumbnails();
                updateCurrentPage();
            } else {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        ViewUtils.removeGlobalLayoutListener(getViewTreeObserver(), this);
                        reloadThumbnails();
                        updateCurrentPage();
                    }
                });
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ThumbnailBar is always a single line, independent of the spec.
        setMeasuredDimension(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(thumbnailHeight + 2 * padding + getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (document == null) {
            return;
        }
        int thumbnailAreaWidth = right - left - padding * 2;
        // All children but the page indicator are thumbnails.
        int thumbnailCount = getChildCount() - 1;
        // Spacing is only between thumbnails, so n thumbnails have n - 1 gaps. With no thumbnails,
        // the max avoids a negative width.
        int thumbnailBarWidth = thumbnailWidth * thumbnailCount + spacing * Math.max(thumbnailCount - 1, 0);
        // Centers the row of thumbnails inside the area left after horizontal padding on both
        // sides.
        int paddingLeft = (thumbnailAreaWidth / 2) - thumbnailBarWidth / 2;
        int thumbnailIndex = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View thumbnailView = getChildAt(i);

            // Skip over the currentPageIndicator.
            if (thumbnailView == pageIndicator) {
                continue;
            }
            int thumbnailLeft = paddingLeft + padding + thumbnailWidth * thumbnailIndex + spacing * thumbnailIndex;
            int thumbnailRight = thumbnailLeft + thumbnailWidth;
            int thumbnailTop = padding;
            int thumbnailBottom = thumbnailTop + thumbnailHeight;
            thumbnailView.layout(thumbnailLeft, thumbnailTop, thumbnailRight, thumbnailBottom);

            thumbnailIndex++;
        }
        if (pageIndicator != null) {
            // The indicator overhangs the thumbnail by spacing on every side. Its horizontal
            // position is set only through translationX in updateCurrentPage.
            pageIndicator.layout(0, padding - spacing, thumbnailWidth + spacing * 2, padding - spacing + thumbnailHeight + spacing * 2);
            LayoutParams layoutParams = pageIndicator.getLayoutParams();
            layoutParams.height = thumbnailHeight + spacing * 2;
            layoutParams.width = thumbnailWidth + spacing * 2;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Keeps the parent from taking over the drag. Once the detector reports a scroll, the
        // event is intercepted from the thumbnail children.
        getParent().requestDisallowInterceptTouchEvent(true);

        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);

        return gestureDetector.onTouchEvent(event);
    }

    private void reloadThumbnails() {
        if (document == null) {
            return;
        }
        removeAllViewsInLayout();
        int fittingCount = (getWidth() - padding * 2) / (thumbnailWidth + spacing);
        int pageCount = document.getPageCount();

        // Generate a list of integers describing the thumbnails we will generate.
        List<Integer> indices;
        // A count of 0 also covers views narrower than one thumbnail plus spacing, not only views
        // that are not laid out yet.
        if (fittingCount == 0) { // Not laid out yet?
            PdfLog.logError("PSPDFKit.ThumbnailBar", "Tried to render thumbnails before layout!");
            indices = Collections.emptyList();
        } else if (pageCount == 0) {
            indices = Collections.emptyList();
        } else {
            int thumbnailCount = Math.min(fittingCount, MAX_THUMBNAIL_COUNT);
            indices = new ArrayList<Integer>(thumbnailCount);

            if (pageCount <= thumbnailCount) {
                for (int i = 0; i < pageCount; i++) {
                    indices.add(i);
                }
            } else if (thumbnailCount == 1) {
                indices.add(0);
            } else {
                // The step is above 1 because pageCount > thumbnailCount, so ceil yields strictly
                // increasing, unique indices.
                float positionStep = (float) pageCount / ((float) thumbnailCount - 1.0f);
                for (int i = 0; i < thumbnailCount - 1; i++) {
                    int pageIndex = (int) Math.ceil((float) i * positionStep);
                    indices.add(pageIndex);
                }
                // Always include the last page.
                if (!indices.contains(pageCount - 1)) {
                    indices.add(pageCount - 1);
                }

            }
        }
        this.pageIndices = indices;

        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                subscription.unsubscribe();
            }
        }
        subscriptions = new ArrayList<>();

        // Actual render process.
        for (Integer pageIndex : pageIndices) {
            ImageView view = new ImageView(getContext());
            ViewUtils.setLayoutDirectionLtr(view);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(new ImageViewClickHandler(eventBus, pageIndex));

            // Each placeholder is sized to the page so that FIT_CENTER keeps the page aspect ratio
            // until the rendered bitmap arrives.
            PageSize pageSize = document.getInternal().getPageSize(pageIndex);

            // Compute the background color
            int backgroundColor = this.backgroundColor;
            if (invertColors) {
                // Invert the color by flipping the RGB channels.
                backgroundColor = 0xffffff ^ backgroundColor;
            }
            PagePlaceholderDrawable drawable = new PagePlaceholderDrawable(backgroundColor, pageSize.getWidth(), pageSize.getHeight());
            drawable.setBounds(0, 0, pageSize.getWidth(), pageSize.getHeight());
            view.setImageDrawable(drawable);
            // Set view contentDescription based on page number.
            String pageDescription = getResources().getString(R.string.pspdf__search_results_page, pageIndex + 1);
            view.setContentDescription(pageDescription);

            // addViewInLayout skips a layout request per child. A single requestLayout follows
            // after all children are added.
            addViewInLayout(view, getChildCount(),
                    new LayoutParams(thumbnailWidth, thumbnailHeight),
                    true);

            subscriptions.add(loadThumbnail(view, pageIndex));
        }
        pageIndicator = new ImageView(getContext());
        pageIndicator.setVisibility(INVISIBLE);
        ViewUtils.setLayoutDirectionLtr(pageIndicator);
        pageIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageIndicator.setImageDrawable(new ColorDrawable(backgroundColor));
        pageIndicator.setFocusable(false);
        pageIndicator.setFocusableInTouchMode(false);
        // The indicator must be the last child so that onLayout and updateCurrentPage can map
        // child indices to pageIndices.
        addViewInLayout(pageIndicator, getChildCount(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Request a second layout, as we changed the child views.
        requestLayout();
    }

    @Nullable
    private Subscription loadThumbnail(@NonNull final ImageView imageView, final int pageIndex) {
        if (document == null) {
            return null;
        }
        // Compute aspect ratio of current page.
        PageSize pageSize = document.getInternal().getPageSize(pageIndex);
        double aspectRatio = (double) pageSize.getWidth() / (double) pageSize.getHeight();
        final int thumbnailHeight = this.thumbnailHeight;
        // Bitmap width follows the page aspect ratio, with a minimum of 1 so obtainBitmap never
        // gets a zero width.
        final int thumbnailWidth = Math.max((int) (aspectRatio * thumbnailHeight), 1);

        final long startTimestamp = SystemClock.uptimeMillis();
        final Drawable placeholderDrawable = imageView.getDrawable();

        // The view tag holds the bitmap of the previous render so that BitmapUtils can reuse it.
        // The new bitmap is stored back in the tag.
        final Bitmap resultBitmap = BitmapUtils.obtainBitmap((Bitmap) imageView.getTag(), thumbnailWidth, thumbnailHeight);
        imageView.setTag(resultBitmap);

        return DocumentPageRenderer.renderLowPriority(getContext().getApplicationContext(), document.getInternal(),
                pageIndex, resultBitmap, backgroundColor, invertColors, toGrayscale)
                .observeOn(Schedulers.computation())
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmap) {
                        // Add a border around the bitmap.
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), borderPaint);
                        return bitmap;
                    }

                }).map(new Func1<Bitmap, ThumbnailDrawable>() {
                    @Override
                    public ThumbnailDrawable call(Bitmap bitmap) {
                        // We're fading away the placeholder image if we needed to wait for more
                        // than 150ms for the final thumbnail image to arrive.
                        boolean fadeAway = (SystemClock.uptimeMillis() - startTimestamp) > 150;
                        return new ThumbnailDrawable(getContext(), bitmap, placeholderDrawable, fadeAway);
                    }

                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThumbnailDrawable>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        PdfLog.logErrorLevel(Log.ERROR, "PSPDFKit.ThumbnailBar", "Failed to render thumbnail image!", new Object[]{e});
                    }

                    @Override
                    public void onNext(ThumbnailDrawable thumbnailDrawable) {
                        imageView.setImageDrawable(thumbnailDrawable);
                    }
                });
    }

    /**
     * Set the currently displayed page.
     *
     * @param pageIndex zero based page index.
     */
    public void setCurrentPage(@IntRange(from = 0) int pageIndex) {
        this.currentPage = pageIndex;
        updateCurrentPage();
    }

    private void updateCurrentPage() {
        // Before reloadThumbnails has run, there is no indicator to position.
        if (document == null || pageIndicator == null || getChildCount() == 0) {
            return;
        }
        // Unsubscribing the previous indicator render keeps a slower, older page from being
        // delivered after the newer one.
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
        }
        // Images fade in, so while the page indicator image might be shifted, we still don't have the new thumbnail shown right now.
        renderSubscription = loadThumbnail(pageIndicator, currentPage);

        // Scroll the page indicator to the right position.
        int translationX = 0;

        // Page indicator positions are calculated using thumbnail offset and linear interpolation to determine values that are not thumbnails.
        // Calculate the first element left larger than pageIdx.
        int pageIndex = currentPage;
        int position = 0;
        if (pageIndices != null && getChildCount() != 0) {
            // pageIndices is ascending and holds no duplicates, which binarySearch needs. A miss
            // returns -(insertion point) - 1, so -indicesPosition - 2 is the index of the largest
            // shown page below pageIndex.
            int indicesPosition = Collections.binarySearch(pageIndices, pageIndex);
            if (indicesPosition >= 0) {
                // Child i lines up with pageIndices entry i because thumbnails are added first, in
                // index order, and the page indicator is added last.
                position = getChildAt(indicesPosition).getLeft();
            } else if ((-indicesPosition - 2) < 0) {
                position = 0;
            } else {
                // For a page with no thumbnail, interpolate between its neighbours.
                int smallerIdx = -indicesPosition - 2;
                int curImageOffset = getChildAt(smallerIdx).getLeft();
                int nextImageOffset = getChildAt(smallerIdx + 1).getLeft();
                int pageDiff = pageIndices.get(smallerIdx + 1) - pageIndices.get(smallerIdx);
                int offset = (nextImageOffset - curImageOffset) / pageDiff;
                // Calc the linear interpolated value.
                position = offset * (pageIndex - pageIndices.get(smallerIdx)) + curImageOffset;
            }
        }
        // The indicator is laid out at x = 0 and is 2 * spacing wider than a thumbnail, so
        // shifting by -spacing centres it over the thumbnail. A negative result hides it on the
        // line below.
        translationX = position - spacing;

        String pageDescription = getResources().getString(R.string.pspdf__search_results_page, currentPage + 1);
        pageIndicator.setContentDescription(pageDescription);
        pageIndicator.setTranslationX(translationX);
        pageIndicator.setVisibility(currentPage < 0 || translationX < 0 ? INVISIBLE : VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                subscription.unsubscribe();
            }
            subscriptions.clear();
        }

        // Stops the pending indicator render so it cannot reach the view after detach.
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
        }
    }

    /**
     * Removes current document from the view.
     */
    public void clearDocument() {
        document = null;
        eventBus = null;
        removeAllViews();
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.themeConfiguration = themeConfiguration;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        // The base state must be restored from getSuperState, not from the wrapper itself.
        super.onRestoreInstanceState(ss.getSuperState());

        themeConfiguration = ss.themeConfiguration;
    }
}
