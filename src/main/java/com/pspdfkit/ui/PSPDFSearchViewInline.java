/*
 * Provides a search bar that searches the attached document as the user types and lets the user
 * step through the hits. Each edit reaches onTextChanged, which cancels any running search and
 * posts a clear event. Once the text reaches the theme's minimum length, it calls startSearch,
 * which collects hits into searchResults in batches on the main thread and posts the growing list
 * on the event bus. When the search completes, the first hit or a restored index is shown. The
 * prev and next buttons move currentResultIndex through showSearchResult, which flags the hit and
 * asks the bus to show its page. setDocument must come before any search, and show and hide switch
 * visibility, the keyboard and the custom action bar view.
 */
package com.pspdfkit.ui;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.text.TextSearch;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Inline search view with a search field, a progress indicator and buttons for stepping through the results.
 *
 * When shown inside a {@link PSPDFActivity} or {@link PSPDFAppCompatActivity} it sets itself as the custom view of the
 * action bar. Hiding it also hides the keyboard and disables the custom action bar view.
 */
public class PSPDFSearchViewInline extends FrameLayout implements TextWatcher, View.OnClickListener {
    /**
     * Milliseconds used twice: to delay subscribing to a new search, and to delay the highlight
     * repost in showSearchResult.
     */
    public static final int SEARCH_DELAY = 150;

    /**
     * inflate with attachToRoot true returns this view itself, so lookups through it search the
     * inflated children.
     */
    private View rootView;

    /** Search keyword */
    private EditText searchEditText;

    /** Shown while searching. */
    private ProgressBar progressBar;

    /** Skip to previous result button */
    private ImageButton prevButton;

    /** Skip to next result button */
    private ImageButton nextButton;

    /** Drawables for next and previous button */
    private Drawable prevIconDrawable;
    private Drawable nextIconDrawable;

    /** Shows the current result number and the amount of results. */
    private TextView resultCountText;
    /**
     * Null until setDocument and again after clearDocument; startSearch throws while it is null.
     */
    @Nullable
    private PSPDFDocument document;
    /**
     * Every post checks for null because clearDocument drops the bus while results or delayed
     * tasks may still arrive.
     */
    @Nullable
    EventBus eventBus;

    /**
     * Null before the first search and after a query shorter than the minimum length; each
     * startSearch replaces it with a fresh list that onNext fills batch by batch.
     */
    List<SearchResult> searchResults;
    /**
     * Zero-based index of the shown hit, with -1 meaning none; the count text shows it plus one.
     */
    int currentResultIndex = -1;
    /**
     * Set by onRestoreInstanceState so the next completed search reopens the saved index instead
     * of the first hit.
     */
    private boolean hasPendingResultIndex = false;

    /**
     * Built from defaults on the first apply when none was set, and read again on every search for
     * snippet length, highlight colors and the minimum length.
     */
    private InlineSearchThemeConfiguration themeConfiguration;

    public PSPDFSearchViewInline(Context context) {
        this(context, null);
    }

    public PSPDFSearchViewInline(Context context, AttributeSet attrs) {
        // Passing the style attribute lets the theme style the view when no explicit style is
        // given.
        this(context, attrs, R.attr.pspdf__inlineSearchStyle);
    }

    public PSPDFSearchViewInline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation has to come before the lookups below, which search the inflated children.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.pspdf__search_view_inline, this, true);

        searchEditText = (EditText) rootView.findViewById(R.id.pspdf__search_edittext);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pspdf__search_progress);
        prevButton = (ImageButton) rootView.findViewById(R.id.pspdf__search_btn_prev);
        nextButton = (ImageButton) rootView.findViewById(R.id.pspdf__search_btn_next);
        resultCountText = (TextView) rootView.findViewById(R.id.pspdf__search_tv_current_result);

        // The view listens to its own field, so every edit runs onTextChanged.
        searchEditText.addTextChangedListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Theming runs last because it needs the child views looked up above.
        this.applyThemeConfiguration(context);
    }

    /**
     * Applies the theme's colors and icons to the layout background, text, hint, count text and
     * both buttons; it runs from the constructor and again from setThemeConfiguration.
     */
    private void applyThemeConfiguration(Context context) {
        LinearLayout searchInlineLayout = (LinearLayout) rootView.findViewById(R.id.pspdf__search_inline_layout);

        if (this.themeConfiguration == null) {
            this.themeConfiguration = new InlineSearchThemeConfiguration.Builder(context).build();
        }

        // The layout background must be a GradientDrawable, and it is changed in place, so stroke
        // and fill update without replacing the drawable.
        GradientDrawable drawable = (GradientDrawable)searchInlineLayout.getBackground();
        drawable.setStroke(this.themeConfiguration.getBorderWidth(), this.themeConfiguration.getBorderColor());
        drawable.setColor(this.themeConfiguration.getBackgroundColor());

        searchEditText.setTextColor(this.themeConfiguration.getTextColor());
        searchEditText.setHintTextColor(this.themeConfiguration.getHintTextColor());

        resultCountText.setTextColor(this.themeConfiguration.getNavigationTextColor());

        // MULTIPLY multiplies each icon pixel by the filter color, so white icon areas take that
        // color; a null drawable is passed on to the button untinted.
        prevIconDrawable = context.getResources().getDrawable(this.themeConfiguration.getPrevIcon());
        if (prevIconDrawable != null) {
            prevIconDrawable.setColorFilter(this.themeConfiguration.getPrevIconColorFilter(), PorterDuff.Mode.MULTIPLY);
        }
        prevButton.setImageDrawable(prevIconDrawable);

        nextIconDrawable = context.getResources().getDrawable(this.themeConfiguration.getNextIcon());
        if (nextIconDrawable != null) {
            nextIconDrawable.setColorFilter(this.themeConfiguration.getNextIconColorFilter(), PorterDuff.Mode.MULTIPLY);
        }
        nextButton.setImageDrawable(nextIconDrawable);
    }

    /**
     * Sets current document and event bus.
     *
     * @param document Attached document (can be {@code null}).
     * @param eventBus Event bus used for posting events.
     */
    public void setDocument(@Nullable PSPDFDocument document, @NonNull EventBus eventBus) {
        // Only stores the references; it neither starts a search nor clears earlier results.
        this.document = document;
        this.eventBus = eventBus;
    }

    public void setThemeConfiguration(InlineSearchThemeConfiguration themeConfiguration) {
        // Passing null is allowed: applyThemeConfiguration then builds the default configuration.
        this.themeConfiguration = themeConfiguration;
        applyThemeConfiguration(getContext());
    }

    /** Visibility listener. */
    private OnVisibilityChangedListener visibilityListener;
    /**
     * The listener is called with this view from show and hide.
     */
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    /**
     * Guards show and hide, so repeated calls to either do nothing.
     */
    private boolean displayed;
    public boolean isDisplayed() {
        return this.displayed;
    }

    public void startSearch(String term) {
        if (this.document == null) {
            throw new IllegalArgumentException("setDocument() has to be called on Search view before using it!");
        }

        // Controls are hidden and the spinner shown here; updateResultCount hides the spinner
        // again once the search completes.
        hideNavigationControls();
        progressBar.setVisibility(View.VISIBLE);

        // Any earlier searchSubscription keeps running here; onTextChanged unsubscribes it before
        // calling.
        searchResults = new ArrayList<>();
        // buffer groups hits found within each 300 ms window, so hits found over one second arrive
        // as about four lists. onBackpressureBuffer holds lists the subscriber has not taken yet.
        // delaySubscription starts the search only after SEARCH_DELAY, so fast typing cancels it
        // before any work begins. observeOn moves delivery to the main thread, where the
        // subscriber touches views.
        searchSubscription = TextSearch.search(getContext(), document, term, themeConfiguration.getSnippetLength())
            .map(new Func1<SearchResult, SearchResult>() {
                @Override
                public SearchResult call(SearchResult searchResult) {
                    // Each hit takes the theme's highlight colors before buffering, so every batch
                    // arrives already colored.
                    searchResult.fillColor = themeConfiguration.getHighlightBackgroundColor();
                    searchResult.strokeColor = themeConfiguration.getHighlightBorderColor();
                    return searchResult;
                }
            })
            .buffer(300, TimeUnit.MILLISECONDS).onBackpressureBuffer()
            .delaySubscription(SEARCH_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<List<SearchResult>>() {
                @Override
                public void onCompleted() {
                    // This runs only after the whole document has been searched, so navigation
                    // controls appear only then. A restored index is applied once, if the hits
                    // reach it, and then cleared. Otherwise the first hit is shown, and zero hits
                    // shows the no-matches text.
                    if (searchResults.size() > 0) {
                        if (hasPendingResultIndex && (currentResultIndex != -1) && currentResultIndex < searchResults.size()) {
                            showSearchResult(currentResultIndex, true);
                            hasPendingResultIndex = false;
                        } else {
                            hasPendingResultIndex = false;
                            showSearchResult(0, true);
                        }
                    } else {
                        updateResultCount(0, 0);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Only the spinner is hidden; hits collected so far stay in searchResults but
                    // no count or controls appear.
                    e.printStackTrace();
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onNext(List<SearchResult> searchResults) {
                    // The parameter shadows the field, hence the qualified access; each post
                    // carries the whole list so far, not only the new batch.
                    PSPDFSearchViewInline.this.searchResults.addAll(searchResults);
                    if (eventBus != null) {
                        eventBus.post(new Events.NewSearchResults(PSPDFSearchViewInline.this.searchResults));
                    }
                }
            });
    }

    private void showSearchResult(int resultNumber, boolean scrollTo) {
        // Valid numbers run from 0 to size minus one, so with three hits only 0, 1 and 2 pass.
        if(searchResults == null || resultNumber < 0 || resultNumber > searchResults.size()-1) {
            throw new IllegalArgumentException("Search result number " + resultNumber + " doesn't exist");
        }

        // Unmark previous results.
        if(currentResultIndex >= 0 && !scrollTo) {
            // scrollTo only decides whether the old hit is unflagged; the ShowPage event is posted
            // either way.
            searchResults.get(currentResultIndex).highlighted = false;
        }

        // Mark new result.
        SearchResult result = searchResults.get(resultNumber);
        result.highlighted = true;

        if (eventBus != null) {
            // The boolean passed with the page number is always true here.
            eventBus.post(new Events.ShowPage(result.pageNumber, true));
        }

        // Post the results again after a short delay to refresh the highlights.
        FrameworkGlobals.getUtilities();
        // The repost runs on the main thread after SEARCH_DELAY, where the results are added. In
        // the meantime the document may be cleared, or a too short query may drop the results.
        AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {
            @Override
            public void call() {
                if (eventBus != null && searchResults != null) {
                    eventBus.post(new Events.NewSearchResults(searchResults));
                }
            }
        }, SEARCH_DELAY, TimeUnit.MILLISECONDS);

        // The index is stored after the old hit was unflagged, so that step still sees the
        // previous index; index 2 of 5 hits shows as 3 of 5.
        currentResultIndex = resultNumber;
        updateResultCount(resultNumber + 1, searchResults.size());
    }

    public void show() {
        if (!displayed) {
            displayed = true;
            setVisibility(View.VISIBLE);

            if (visibilityListener != null) {
                visibilityListener.onShow(PSPDFSearchViewInline.this);
            }

            // The context must be a FragmentActivity or the cast throws; the view becomes the
            // action bar's custom view for either activity type.
            final FragmentActivity activity = (FragmentActivity) getContext();
            if (activity != null) {
                if (activity instanceof PSPDFActivity) {
                    ActionBar actionBar = ((PSPDFActivity) activity).getActionBar();
                    if (actionBar != null) {
                        actionBar.setCustomView(this);
                        actionBar.setDisplayShowCustomEnabled(true);
                    }
                }

                if (activity instanceof PSPDFAppCompatActivity) {
                    android.support.v7.app.ActionBar actionBar = ((PSPDFAppCompatActivity) activity).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setCustomView(this);
                        actionBar.setDisplayShowCustomEnabled(true);
                    }
                }

                // The field takes focus first so the soft keyboard opens for it.
                searchEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchEditText, 0);
            }
        }
    }

    public void hide() {
        if (displayed) {
            displayed = false;

            // The keyboard is hidden before the view turns invisible, using the field's window
            // token.
            hideKeyboard();

            // INVISIBLE keeps the view's layout space, and the action bar only stops showing the
            // custom view without removing it.
            setVisibility(View.INVISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onHide(PSPDFSearchViewInline.this);
            }
            FragmentActivity activity = (FragmentActivity) getContext();
            if (activity != null) {
                if (activity instanceof PSPDFActivity) {
                    ActionBar actionBar = ((PSPDFActivity) activity).getActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                }
                if (activity instanceof PSPDFAppCompatActivity) {
                    android.support.v7.app.ActionBar actionBar = ((PSPDFAppCompatActivity) activity).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Y is relative to this view, so with a height of 120 a release at y 300 hides it. Returning
     * true keeps touches from reaching views behind it.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Hide the search view if the user releases a touch below it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                event.getY() > this.getHeight()) {
            hide();
        }

        // Consume all touch events.
        return true;
    }

    /**
     * The pair (0, 0) means no matches and shows only the text; any other pair shows the formatted
     * count and fades in both buttons. The spinner is hidden in every case.
     */
    private void updateResultCount(int currentResult, int resultCount) {
        progressBar.setVisibility(View.INVISIBLE);

        if (currentResult == 0 && resultCount == 0) {
            resultCountText.setText(getContext().getResources().getString(R.string.pspdf__search_no_matches));
            fadeInView(resultCountText);
        } else {
            String resultText = getContext().getResources().getString(R.string.pspdf__search_result_of,
                    currentResult, resultCount);

            resultCountText.setText(resultText);
            fadeInView(nextButton);
            fadeInView(prevButton);
            fadeInView(resultCountText);
        }
    }

    private void hideNavigationControls() {
        // INVISIBLE rather than GONE keeps the layout stable, and lets fadeInView animate the
        // controls back in.
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        resultCountText.setVisibility(View.INVISIBLE);
    }

    /**
     * Only views not already visible are animated, so updating the count while it shows changes
     * the text without a new fade.
     */
    private void fadeInView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            // setListener(null) clears any listener left on the view's shared animator.
            view.animate().alpha(1).setDuration(getContext().getResources().getInteger(
                    android.R.integer.config_shortAnimTime)).setListener(null);
        }
    }

    private void hideKeyboard() {
        searchEditText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Handle of the running search, cancelled on each edit and by clearDocument.
     */
    Subscription searchSubscription;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
            searchSubscription = null;
        }

        progressBar.setVisibility(View.INVISIBLE);
        hideNavigationControls();

        if (eventBus != null) {
            eventBus.post(new Events.ClearSearchResults());
        }

        if (s.length() < themeConfiguration.getStartSearchChars()) {
            searchResults = null;
            hideNavigationControls();
            return;
        }

        startSearch(s.toString());
    }

    @Override
    public void onClick(View v) {
        // Out-of-range targets are ignored, so next on the last hit, or prev while the index is
        // -1, does nothing.
        int targetIndex = currentResultIndex;

        if (v.getId() == R.id.pspdf__search_btn_prev) {
            targetIndex--;
        }

        if (v.getId() == R.id.pspdf__search_btn_next) {
            targetIndex++;
        }

        if (targetIndex >= 0 && targetIndex < searchResults.size()) {
            showSearchResult(targetIndex, false);
            // The keyboard is hidden after stepping so it does not cover the page being shown.
            hideKeyboard();
        }
    }

    /**
     * Cancels the search, hides the view and drops the document and bus; startSearch throws until
     * setDocument is called again, and searchResults and the index are kept.
     */
    public void clearDocument() {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        hide();

        document = null;
        eventBus = null;
    }

    //region Save state
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the theme and index are saved, not the hits, so a restored index waits for the next
        // completed search.
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.themeConfiguration = themeConfiguration;
        state.resultIndex = currentResultIndex;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Reapplies the restored colors; a null configuration falls back to defaults.
        setThemeConfiguration(ss.themeConfiguration);

        // A saved -1 means no hit was shown, so nothing is pending.
        if (ss.resultIndex != -1) {
            currentResultIndex = ss.resultIndex;
            hasPendingResultIndex = true;
        }

    }

    /**
     * View state holding the theme configuration and the index of the current search result.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Both fields are written and read in the same order: the configuration first, then the
         * index.
         */
        InlineSearchThemeConfiguration themeConfiguration;
        int resultIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel parcel) {
            super(parcel);
            // The class loader of InlineSearchThemeConfiguration is needed to recreate the
            // configuration from the parcel.
            themeConfiguration = parcel.readParcelable(InlineSearchThemeConfiguration.class.getClassLoader());
            resultIndex = parcel.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(themeConfiguration, 0);
            out.writeInt(resultIndex);
        }

        /**
         * Android finds CREATOR by this name to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    //endregion

}
