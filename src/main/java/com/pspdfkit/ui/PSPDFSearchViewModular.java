/*
 * Provides a search panel that slides down over a document view and shows matching results as you
 * type. Each text change cancels the running search and posts a clear event. Once the text reaches
 * the theme's minimum length, it starts an Rx search: results are coloured, batched every 300 ms,
 * and appended on the main thread to a fresh list adapter, and each batch is also posted on the
 * event bus. Tapping a result posts a page change and hides the panel; 500 ms later it marks that
 * result highlighted and reposts the whole list. show and hide animate the vertical translation
 * between zero and minus the view's height, and the displayed flag lets stale animation-end
 * callbacks bail out. setDocument must be called before any search, and the theme configuration is
 * the only thing kept across state save and restore.
 */
package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.text.SearchResultAdapter;
import com.pspdfkit.framework.text.TextSearch;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Modular Search view component. This class displays search UI over the entire
 * UI and informs subscribers about occurring events.
 */
public class PSPDFSearchViewModular extends FrameLayout implements TextWatcher, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Source of every colour, the snippet length, the minimum query length and the list selector;
     * setupTheme builds a default from the context only while this is null.
     */
    ModularSearchThemeConfiguration themeConfiguration;
    /**
     * Rebuilt as a new object on each setupTheme run; an adapter keeps whichever object existed
     * when startSearch created it.
     */
    SearchResultAdapter.ThemeColors itemColors;
    @Nullable
    EventBus eventBus;
    @Nullable
    private PSPDFDocument document;
    private OnVisibilityChangedListener visibilityListener;
    /**
     * Logical shown state, flipped at the start of show and hide before their animations finish;
     * the animation-end callbacks compare against it, so the latest call wins.
     */
    private boolean displayed;
    /**
     * Replaced by a new adapter on every startSearch and null before the first search, which is
     * why show and onItemClick check it.
     */
    public SearchResultAdapter adapter;
    /**
     * List position of the last tapped result, or -1 for none; each new search resets it, and show
     * uses it to clear that result's highlight flag.
     */
    int selectedIndex = -1;

    View contentView;
    private EditText searchEditText;
    public ListView resultList;
    private ProgressBar progressBar;
    private TextView footerText;

    /**
     * Shared by all instances and drawn only from onDraw, which runs only below Lollipop.
     */
    private static final GradientDrawable shadowLeft = ViewUtils.createGradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT);
    private static final GradientDrawable shadowBottom = ViewUtils.createGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP);

    /**
     * Handle of the running search; cancelSearch unsubscribes it so batches from an abandoned
     * query stop arriving.
     */
    Subscription searchSubscription;

    /** Create a new Search View by inflating given XML layout. */
    @SuppressLint("RtlHardcoded")
    public PSPDFSearchViewModular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden; show is what makes it visible.
        this.setVisibility(View.INVISIBLE);
        contentView = View.inflate(context, R.layout.pspdf__search_view_modular, this);
        searchEditText = (EditText)contentView.findViewById(R.id.pspdf__search_edittext);
        resultList = (ListView)contentView.findViewById(R.id.pspdf__search_resultlist);
        progressBar = (ProgressBar)contentView.findViewById(R.id.pspdf__search_progress);
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent only for layout params and not attached here; it
        // becomes a footer below.
        footerText = (TextView)inflater.inflate(R.layout.pspdf__search_footer, resultList, false);

        // The height is only known after the first layout, so the view is then moved up by its
        // full height to sit off screen. The listener removes itself on this first call so later
        // layouts don't reset the translation while the panel is shown.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(getViewTreeObserver(), this);
                setTranslationY(-getHeight());
            }
        });

        resultList.setOnItemClickListener(this);
        resultList.setOnScrollListener(this);
        // Added as not selectable, before any adapter is set, which ListView requires on platform
        // versions before KitKat.
        resultList.addFooterView(footerText, null, false);

        searchSubscription = null;

        // Shadows are drawn only below Lollipop.
        setWillNotDraw(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // If the display is very wide, limit the width of the content view.
        if (this.getResources().getDisplayMetrics().widthPixels > 480f * this.getResources().getDisplayMetrics().density) {

            View content = this.getChildAt(0);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams((int)(480f * this.getResources().getDisplayMetrics().density),
                            FrameLayout.LayoutParams.MATCH_PARENT);
            // The gap this leaves on the start side is where onTouchEvent treats taps as outside
            // and where onDraw places its shadows.
            params.gravity = Gravity.END;
            content.setLayoutParams(params);
        }

        // Runs last because it colours the views looked up above.
        setupTheme(context);
    }

    /**
     * Applies the theme to the views and rebuilds itemColors; called from the constructor and
     * again from setThemeConfiguration.
     */
    private void setupTheme(Context context) {
        View separator = contentView.findViewById(R.id.pspdf__separator);

        // Only fills in a default, so a configuration assigned earlier is kept.
        if (themeConfiguration == null) {
            themeConfiguration = new ModularSearchThemeConfiguration.Builder(context).build();
        }

        itemColors = new SearchResultAdapter.ThemeColors();
        itemColors.highlightBackground = themeConfiguration.getHighlightBackgroundColor();
        itemColors.highlightTextColor = themeConfiguration.getHighlightTextColor();
        itemColors.itemBackground = themeConfiguration.getListItemBackgroundColor();
        itemColors.pageTextColor = themeConfiguration.getListItemTitleColor();
        itemColors.snippetTextColor = themeConfiguration.getListItemSubtitleColor();

        getChildAt(0).setBackgroundColor(themeConfiguration.getBackgroundColor());
        separator.setBackgroundColor(themeConfiguration.getSeparatorColor());
        searchEditText.setBackgroundColor(themeConfiguration.getInputFieldBackgroundColor());
        searchEditText.setTextColor(themeConfiguration.getInputFieldTextColor());
        searchEditText.setHintTextColor(themeConfiguration.getInputFieldHintColor());
        searchEditText.addTextChangedListener(this);
        // Enter only hides the keyboard and is consumed, since searching already happens on each
        // text change; other keys return false and reach the edit text normally.
        searchEditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // A value of 0 means no selector is configured, leaving the ListView default in place.
        if (themeConfiguration.getListSelector() != 0) {
            resultList.setSelector(themeConfiguration.getListSelector());
        }

        footerText.setBackgroundColor(themeConfiguration.getListItemBackgroundColor());
        footerText.setTextColor(themeConfiguration.getListItemTitleColor());
    }

    /**
     * Sets the document to search and the event bus used for posting search events.
     * @param eventBus Event bus from the new fragment.
     */
    public void setDocument(@Nullable PSPDFDocument document, @NonNull  EventBus eventBus) {
        // Neither starts nor cancels a search; the next text change uses the new document and bus.
        this.document = document;
        this.eventBus = eventBus;
    }

    public void setThemeConfiguration(ModularSearchThemeConfiguration cfg) {
        // Results already found keep the highlight fill and stroke colours they were given when
        // mapped.
        themeConfiguration = cfg;
        setupTheme(this.getContext());
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /** Start the search in the document. */
    public void startSearch(String query) {
        // Thrown both before the first setDocument and after clearDocument.
        if (document == null) {
            throw new IllegalArgumentException("setDocument() has to be called on Search view before using it!");
        }

        // A new adapter per search discards earlier results, and the selection index is reset to
        // match.
        adapter = new SearchResultAdapter(this, itemColors, R.layout.pspdf__search_item);
        selectedIndex = -1;
        resultList.setAdapter(adapter);
        assert(footerText != null);
        assert(progressBar != null);
        // The footer stays hidden and the spinner shown until onCompleted or onError runs.
        footerText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Each result gets the theme's highlight colours and is collected into 300 ms lists.
        // onBackpressureBuffer queues lists if the main thread falls behind. delaySubscription
        // waits 150 ms before subscribing, so a query replaced by further typing within that time
        // is unsubscribed first. observeOn keeps all adapter and view work on the main thread.
        searchSubscription = TextSearch.search(this.getContext(), document, query, themeConfiguration.getSnippetLength())
            .map(new Func1<SearchResult, SearchResult>() {
                @Override
                public SearchResult call(SearchResult searchResult) {
                    searchResult.fillColor = themeConfiguration.getHighlightBackgroundColor();
                    searchResult.strokeColor = themeConfiguration.getHighlightBorderColor();
                    return searchResult;
                }
            })
            .buffer(300, TimeUnit.MILLISECONDS)
            .onBackpressureBuffer()
            .delaySubscription(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<SearchResult>>() {
                @Override
                public void onCompleted() {
                    String completeText = getResources().getString(R.string.pspdf__search_complete);
                    // Example: with 3 results this is the plural string for a count of 3, placed
                    // on a second line under the completion text.
                    String displayText = getResources().getQuantityString(R.plurals.pspdf__search_results_found, adapter.getCount(), adapter.getCount());
                    SpannableString str = new SpannableString(completeText + "\n" + displayText);
                    // Bolds only the first line.
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, completeText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    footerText.setText(str);
                    footerText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Throwable e) {
                    // Only the spinner is hidden; the footer stays invisible, and results already
                    // added remain in the list.
                    e.printStackTrace();
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onNext(List<SearchResult> searchResults) {
                    // Each batch is appended and the whole list re-sorted, so list order doesn't
                    // depend on batch arrival order; only the new batch is posted on the bus.
                    SearchResultAdapter adapter = PSPDFSearchViewModular.this.adapter;
                    adapter.results.addAll(searchResults);
                    Collections.sort(adapter.results);
                    adapter.notifyDataSetChanged();
                    if (eventBus != null) {
                        eventBus.post(new Events.NewSearchResults(searchResults));
                    }
                }
            });
    }

    /**
     * Cancels any pending search request.
     */
    private void cancelSearch() {
        // stop pending search request (if any)
        if (searchSubscription != null) {
            // Nulled afterwards so a repeat call skips the unsubscribe.
            searchSubscription.unsubscribe();
            searchSubscription = null;
        }

        assert(progressBar != null);
        assert(footerText != null);
        // The list contents are left untouched; only the progress indicators are hidden.
        progressBar.setVisibility(View.INVISIBLE);
        footerText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used.
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit restarts from scratch: the old search is cancelled and the page highlights
        // are cleared before the length check.
        cancelSearch();
        if (eventBus != null) {
            eventBus.post(new Events.ClearSearchResults());
        }

        // Example: with a minimum of 3, typing "ab" detaches the adapter so the list is empty, and
        // "abc" starts a search.
        if (s.length() < themeConfiguration.getStartSearchChars()) {
            resultList.setAdapter(null);
        }
        else {
            startSearch(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Not used.
    }

    public void show() {
        // Repeated calls while shown do nothing, so the listener is not notified twice.
        if (displayed == true) {
            return;
        }

        displayed = true;

        if (visibilityListener != null) {
            // The listener hears about the change before the slide starts, not when it ends.
            visibilityListener.onShow(this);
        }

        this.setVisibility(View.VISIBLE);
        // Slides from the off-screen offset set at first layout, or from wherever an interrupted
        // hide left it, down to zero.
        this.animate()
            .translationY(0)
            .setInterpolator(new DecelerateInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Returns early if hide was called while this slide was running, so no focus
                    // or keyboard work happens on a hiding panel.
                    if(!displayed) {
                        return;
                    }

                    super.onAnimationEnd(animation);

                    // Cleared so a later animation on this view that sets no listener of its own
                    // doesn't rerun this callback.
                    PSPDFSearchViewModular.this.animate().setListener(null);

                    // An empty field gets focus and the keyboard; otherwise, existing results are
                    // redisplayed on the page below.
                    if (PSPDFSearchViewModular.this.searchEditText.getText().length() == 0) {
                        // We have no search phrase yet, so we should request the focus and show the keyboard.
                        PSPDFSearchViewModular.this.searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)PSPDFSearchViewModular.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(PSPDFSearchViewModular.this.searchEditText, 0);
                    }
                    else if (PSPDFSearchViewModular.this.resultList.getAdapter() != null &&
                        PSPDFSearchViewModular.this.resultList.getAdapter().getCount() > 0 &&
                        PSPDFSearchViewModular.this.adapter != null) {

                        // When a search item was clicked, remove the highlights.
                        if (PSPDFSearchViewModular.this.selectedIndex != -1) {
                            ((SearchResult) PSPDFSearchViewModular.this.adapter.getItem(selectedIndex)).highlighted = false;
                        }

                        // When reopened with existing results, the previous selection's highlight
                        // flag is cleared and all results are reposted from the main thread, where
                        // they are added, so they show on the page again.
                        FrameworkGlobals.getUtilities();
                        // Scheduled with no delay, it still runs in a later main-thread pass,
                        // after this animation callback returns.
                        AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {

                            @Override
                            public void call() {
                                if (eventBus != null) {
                                    eventBus.post(new Events.NewSearchResults(PSPDFSearchViewModular.this.adapter.results));
                                }
                            }
                        });
                    }
                }
            });
    }

    public void hide() {
        if (!displayed) {
            return;
        }

        // Set before animating so an in-flight show callback sees the change and stops.
        displayed = false;

        if (visibilityListener != null) {
            visibilityListener.onHide(this);
        }

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the panel's own window token, so the keyboard closes whichever child had focus.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        // getHeight here includes the 100 dp added in onMeasure, so the panel and its shadow both
        // move fully off screen.
        this.animate()
                .translationY(-this.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If show ran before this slide finished, the panel stays visible.
                        if(displayed) {
                            return;
                        }
                        super.onAnimationEnd(animation);
                        // INVISIBLE rather than GONE keeps the view laid out, so its height stays
                        // valid for the next slide.
                        PSPDFSearchViewModular.this.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer was added as not selectable, so positions reaching here refer to results.
        if (resultList.getAdapter() != null) {

            // Remembered so show can clear this result's highlight flag when the panel reopens.
            this.selectedIndex = position;
            final SearchResult searchResult = (SearchResult) resultList.getAdapter().getItem(position);
            if (eventBus != null) {
                // The page change goes out at once, while the highlight follows 500 ms later.
                eventBus.post(new Events.ShowPage(searchResult.pageNumber));
            }

            if (adapter != null) {
                // Highlight the selected item after a delay.
                FrameworkGlobals.getUtilities();
                // After 500ms the chosen result is marked highlighted and the full result list is
                // reposted on the main thread, so the highlight appears on the page that ShowPage
                // opened. The document may have been cleared in the meantime.
                AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {

                    @Override
                    public void call() {
                        // The clicked result is captured in a final variable, so the flag goes to
                        // that object even if the list changes before the delay ends.
                        searchResult.highlighted = true;
                        if (eventBus != null) {
                            eventBus.post(new Events.NewSearchResults(PSPDFSearchViewModular.this.adapter.results));
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
            // Starts the slide-out immediately, so the delayed highlight lands after the panel
            // begins closing.
            hide();
        }
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Close the view when clicking outside of it.
                if (event.getX() < this.getChildAt(0).getLeft()) {
                    hide();
                }
                break;
        }
        // Consume all touches that reach the root view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Make view an additional 100dp longer, so we can draw the shadow below it.
        int extra = (int)(this.getResources().getDisplayMetrics().density * 100f);
        // Example: at density 3 this adds 300 px; that strip holds the bottom shadow and also
        // lengthens the hide slide.
        setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight() + extra);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shadow thickness is 5 dp, for example 10 px at density 2.
        int shadowHeight = (int)(5 * this.getResources().getDisplayMetrics().density);
        int left = this.getChildAt(0).getLeft();
        // Shadows are drawn only when the content is inset from the left edge, which is the
        // width-limited case.
        if (left > 0) {
            int right = this.getChildAt(0).getRight();
            int bottom = this.getChildAt(0).getBottom();

            // The left strip sits just left of the content, running the full canvas height plus
            // the shadow thickness; the bottom strip runs under the content from the left shadow's
            // edge to the content's right edge.
            shadowLeft.setBounds(left - shadowHeight, 0, left, canvas.getHeight() + shadowHeight);
            shadowBottom.setBounds(left - shadowHeight, bottom, right, shadowHeight + bottom);

            shadowLeft.draw(canvas);
            shadowBottom.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // If we have a pending search, it can be canceled when the view is detached.
        cancelSearch();
    }

    /**
     * Unsubscribes the search, hides the panel and drops the document and bus; startSearch then
     * throws until setDocument is called again.
     */
    public void clearDocument() {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }

        hide();
        document = null;
        eventBus = null;
    }

    /**
     * Saves the current state of the view.
     * @return View state as {@link Parcelable}.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Only the theme configuration is stored; the query text and results are not part of this
        // state.
        SavedState savedState = new SavedState(superState);

        savedState.themeConfiguration = themeConfiguration;

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States this class didn't write go straight to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        }
        else {
            SavedState savedState = (SavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Only the field is replaced here.
            themeConfiguration = savedState.themeConfiguration;
        }
    }

    /**
     * Parcels the superclass state first, then the configuration; the Parcel constructor reads in
     * that same order.
     */
    static class SavedState extends BaseSavedState {
        ModularSearchThemeConfiguration themeConfiguration;

        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel in) {
            super(in);
            // Reads with the configuration class's own class loader so its Parcelable creator can
            // be found.
            themeConfiguration = in.readParcelable(ModularSearchThemeConfiguration.class.getClassLoader());
        }

        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(themeConfiguration, 0);
        }

        /**
         * Parcelable requires this CREATOR field so the platform can rebuild saved states from a
         * parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /** Callback for the {@link android.widget.AbsListView.OnScrollListener} interface. */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // ListView scrolling isn't important for us right now.
    }

    /** Callback for the {@link android.widget.AbsListView.OnScrollListener} interface. */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the list starts scrolling, by touch or fling, the field loses focus and the
        // keyboard closes, leaving more room for results.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            searchEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    public PSPDFSearchViewModular(Context context) {
        // Chains through the two-argument constructor so the default style attribute applies.
        this(context, null);
    }

    public PSPDFSearchViewModular(Context context, AttributeSet attrs) {
        // Uses the library's modular search style attribute as the default style.
        this(context, attrs, R.attr.pspdf__modularSearchStyle);
    }
}
