/*
 * Shows a document's pages as a scrolling grid of thumbnails that fades in and out. The column
 * width comes from the screen width and orientation. The adapter is attached only while the grid
 * is shown. The inner adapter fills each recycled cell with a placeholder, then starts a
 * low-priority page render whose result replaces the placeholder on the main thread. Tapping a
 * cell posts a page-change event on the bus passed to setDocument, so setDocument must be called
 * before any click.
 */
package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.DocumentPageRenderer;
import com.pspdfkit.framework.utilities.BitmapUtils;
import com.pspdfkit.framework.views.utils.PagePlaceholderDrawable;
import com.pspdfkit.framework.views.utils.ThumbnailDrawable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class PSPDFThumbnailGrid extends GridView {

    private final LayoutInflater inflater;
    private int thumbnailWidth;
    /**
     * Stays null through the constructors, so the first configureLayout builds the default theme;
     * a theme passed to setThemeConfiguration is kept on later layouts.
     */
    private ThumbnailGridThemeConfiguration themeConfiguration;
    /**
     * True from show() until hide(); it decides whether setDocument attaches its new adapter at
     * once or leaves that to show().
     */
    private boolean shown;
    private EventBus eventBus;

    public PSPDFThumbnailGrid(final Context context) {
        this(context, null, 0);
    }

    public PSPDFThumbnailGrid(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSPDFThumbnailGrid(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        configureLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PSPDFThumbnailGrid(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        configureLayout(context);
    }

    /**
     * Held even while hidden so that show() can attach it; null when no document is set.
     */
    @Nullable private ThumbnailGridAdapter adapter;

    private void configureLayout(final Context context) {
        if (themeConfiguration == null) {
            themeConfiguration = new ThumbnailGridThemeConfiguration.Builder(context).build();
        }

        // Applied on every call, so a new theme takes effect without rebuilding the view.
        setBackgroundColor(themeConfiguration.getBackgroundColor());

        boolean isPortrait = true;
        final Resources resources = context.getResources();
        final float scale = resources.getDisplayMetrics().density;
        final float screenWidth = resources.getConfiguration().screenWidthDp;
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        // Portrait uses 3 columns and landscape uses 5.
        int columnCount = (isPortrait ? 3 : 5);

        // Width in dp left for each column after 12dp gaps on both sides of every column, with a
        // 100dp floor.
        final float baseWidth = (screenWidth - (columnCount+1) * 12) / columnCount;
        // Converts dp to pixels. In portrait at 360dp and density 2, (360 - 4*12) / 3 = 104dp,
        // giving 208px; below the floor, 100dp is used instead.
        thumbnailWidth = (int) (Math.max(baseWidth, 100) * scale);
        setColumnWidth(thumbnailWidth);
        // With AUTO_FIT, the grid picks as many columns of this width as fit and spreads the
        // leftover width evenly into the gaps.
        setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        setNumColumns(GridView.AUTO_FIT);
    }

    public void show() {
        if (!shown) {
            shown = true;
            // The adapter is attached only when the grid becomes visible, so no thumbnails are
            // rendered while it is hidden.
            setAdapter(adapter);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first callback, so the spacing is set once, after the
                        // horizontal gaps have been measured.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Makes the vertical gaps and the top and bottom padding equal to the
                        // uniform horizontal spacing chosen by the layout.
                        final int padding = getHorizontalSpacing();
                        setVerticalSpacing(padding);
                        setPadding(0, padding, 0, padding);
                    }
                });
            } else {
                setVerticalSpacing((int) (100 * getResources().getDisplayMetrics().density));
            }

            setVisibility(VISIBLE);
            animate().alpha(1f);
        }
    }

    public void hide() {
        if (shown) {
            shown = false;
            // The listener checks the flag again because show() may have been called while the
            // fade was still running; in that case the grid stays visible.
            animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (!shown) {
                        super.onAnimationEnd(animation);
                        setVisibility(INVISIBLE);
                        animate().setListener(null);
                        // Detaching the adapter after the fade stops the cells from being bound
                        // while the grid is invisible.
                        setAdapter(null);
                    }
                }
            });
        }
    }

    public boolean isDisplayed() {
        return shown;
    }

    public void setDocument(@Nullable final PSPDFDocument document, final PSPDFConfiguration configuration, final EventBus eventBus) {
        this.eventBus = eventBus;

        if (document == null) {
            adapter = null;
            setAdapter(null);
        } else {
            // Built with the application context, so the adapter does not hold on to the activity.
            adapter = new ThumbnailGridAdapter(getContext().getApplicationContext(), document, configuration);

            if (shown) {
                setAdapter(adapter);
            }
        }
    }

    public void setThemeConfiguration(final ThumbnailGridThemeConfiguration themeConfiguration) {
        this.themeConfiguration = themeConfiguration;
        configureLayout(getContext());
    }

    @Override
    public boolean performItemClick(final View view, final int position, final long id) {
        // Position is the 0-based page index, so the first cell shows page index 0.
        eventBus.post(new Events.ShowPage(position, true));

        return super.performItemClick(view, position, id);
    }

    public void clearDocument() {
        // hide() only starts the fade; the adapter is detached at once below instead of waiting
        // for the animation to end.
        hide();
        setAdapter(null);
        eventBus = null;
    }
    
    /**
     * Maps each page index to a cell. Its colour settings are copied from the configuration when
     * it is built, so a changed configuration needs a new adapter.
     */
    class ThumbnailGridAdapter extends BaseAdapter {

        private final Context context;
        private final PSPDFDocument document;

        private final int backgroundColor;
        private final boolean invertColors;
        private final boolean toGrayscale;

        public ThumbnailGridAdapter(final Context context, final PSPDFDocument document, final PSPDFConfiguration configuration) {
            this.context = context;
            this.document = document;

            this.backgroundColor = configuration.getBackgroundColor();
            this.invertColors = configuration.isInvertColors();
            this.toGrayscale = configuration.isToGrayscale();
        }

        public int getCount() {
            // One cell per page; the item and the id are both the page index.
            return document.getPageCount();
        }

        public Object getItem(final int position) {
            return position;
        }

        public long getItemId(final int position) {
            return position;
        }

        public View getView(final int position, @Nullable View convertView, @Nullable final ViewGroup parent) {
            final ThumbnailGridHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pspdf__grid_thumbnail, parent, false);
                holder = new ThumbnailGridHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailGridHolder) convertView.getTag();
                // A recycled cell may still carry a colour filter from earlier use.
                holder.clearHighlight();
            }

            // Cancels the render still running for the page this recycled cell showed before, so
            // an old bitmap does not arrive late.
            holder.unsubscribe();

            final int pageNumber = position + 1;
            holder.pageLabel.setText(String.valueOf(pageNumber));

            final PageSize size = document.getInternal().getPageSize(position);
            // A page with a zero width or height cannot be scaled, so it gets a plain white cell.
            if (size.getWidth() != 0 && size.getHeight() != 0) {
                // Calculate the scaled page rendering size.
                final int maxHeight = (int) (thumbnailWidth * 1.4f);
                final float scaleWithHeight = (float) maxHeight / size.getHeight();
                final float scaleWithWidth = (float) thumbnailWidth / size.getWidth();

                final int width;
                final int height;
                // Chooses the smaller scale so the page fits in a box of thumbnailWidth by 1.4
                // times that width. With a 200px width the box is 200 by 280; a 400 by 1000 page
                // scales by 0.28 to 112 by 280, and a 600 by 800 page becomes 200 by 266.
                if (scaleWithHeight < scaleWithWidth) {
                    width = (int) (size.getWidth() * ((double) maxHeight / size.getHeight()));
                    height = maxHeight;
                } else {
                    width = thumbnailWidth;
                    height = (int) (size.getHeight() * ((double) thumbnailWidth / size.getWidth()));
                }

                final ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) holder.thumbnailImage.getLayoutParams();
                if (imageParams.width != width || imageParams.height != height) {
                    imageParams.width = thumbnailWidth;
                    imageParams.height = maxHeight;
                    holder.thumbnailImage.setLayoutParams(imageParams);
                }

                // When colours are inverted, XOR with 0x00ffffff flips the RGB channels of the
                // background and keeps its alpha.
                final PagePlaceholderDrawable placeholder = new PagePlaceholderDrawable(invertColors ? backgroundColor ^ 0x00ffffff : backgroundColor,
                        size.getWidth(), size.getHeight());
                holder.thumbnailImage.setImageDrawable(placeholder);
                holder.thumbnailImage.setContentDescription(context.getString(R.string.pspdf__search_results_page, pageNumber));

                // Records the position this cell now shows; the render callback compares it to
                // drop results for a position the cell no longer shows.
                holder.thumbnailImage.setTag(position);
                final long startTime = SystemClock.uptimeMillis();
                // This is the placeholder set just above; it is handed to the finished thumbnail
                // drawable.
                final Drawable drawable = holder.thumbnailImage.getDrawable();

                // Passes the holder's previous bitmap with the new size and keeps the result, so
                // the holder owns the bitmap the page is rendered into.
                holder.pageBitmap = BitmapUtils.obtainBitmap(holder.pageBitmap, width, height);
                holder.subscription = DocumentPageRenderer.renderLowPriority(context, document.getInternal(), position, holder.pageBitmap,
                        backgroundColor, invertColors, toGrayscale).map(new Func1<Bitmap, ThumbnailDrawable>() {
                    @Override
                    public ThumbnailDrawable call(final Bitmap bitmap) {
                        final long diff = SystemClock.uptimeMillis() - startTime;
                        // if render time of the thumbnail takes longer than 200ms, animate the result
                        final boolean animate = diff > 200;
                        return new ThumbnailDrawable(context, bitmap, drawable, animate);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ThumbnailDrawable>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Rendering errors are not reported; the placeholder stays in place.
                    }

                    @Override
                    public void onNext(final ThumbnailDrawable finalDrawable) {
                        // The cell may have been recycled for another page while this render was
                        // running.
                        if (((Integer) holder.thumbnailImage.getTag()) == position) {
                            holder.thumbnailImage.setImageDrawable(finalDrawable);
                        }
                    }
                });

                final ViewGroup.MarginLayoutParams pageLabelParams = (ViewGroup.MarginLayoutParams) holder.pageLabel.getLayoutParams();
                // Centers the label under the scaled page.
                pageLabelParams.setMargins(0, 0, 0, (int) (20 + (maxHeight - height) / 2f));
            } else {
                holder.thumbnailImage.setImageDrawable(new ColorDrawable(Color.WHITE));
            }

            return convertView;
        }

        /**
         * Keeps one cell's views, its render target bitmap and the subscription for its render in
         * progress.
         */
        class ThumbnailGridHolder {

            final ImageView thumbnailImage;
            final TextView pageLabel;
            public Bitmap pageBitmap;
            /**
             * Non-null only while a render started for this cell has not been cancelled.
             */
            Subscription subscription;

            private ThumbnailGridHolder(final View view) {
                this.thumbnailImage = (ImageView) view.findViewById(R.id.pspdf__thumbnail_image);
                this.pageLabel = (TextView) view.findViewById(R.id.pspdf__thumbnail_page_label);
            }

            public void clearHighlight() {
                this.thumbnailImage.clearColorFilter();
            }

            public void unsubscribe() {
                if (subscription != null) {
                    subscription.unsubscribe();
                    subscription = null;
                }
            }
        }
    }
}
