/*
 * Runs a document-viewing screen for a host FragmentActivity that must also implement
 * ActivityListener. It reads document sources and a configuration from the launch intent, inflates
 * the configured layout, and places a document fragment in it. It then connects the fragment's
 * event bus and callbacks to the views around it. The outline, search (inline or modular) and
 * thumbnail grid panels are opened from action bar items, and at most one is open at a time. The
 * single field activeMenuOption records which panel is open and drives icon tinting, back handling
 * and bar toggling, and it is saved across recreation. The host must call initialize first, then
 * pair onResume with onPause so that the event subscriptions live only while the activity is
 * resumed.
 */
package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Events;
import com.pspdfkit.exceptions.PSPDFInvalidLayoutException;
import com.pspdfkit.framework.utilities.ListUtils;
import com.pspdfkit.listeners.ActivityListener;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity implementation handling the views provided by {@link com.pspdfkit.ui.PSPDFViews}.
 */
public class PSPDFActivityImpl implements View.OnSystemUiVisibilityChangeListener, DocumentListener, OnVisibilityChangedListener {
    /**
     * Intent extra keys read in initialize. PARAM_DOCUMENT_PATHS carries a list of Uris and
     * PARAM_SOURCE carries a DataProvider; one of them, together with PARAM_CONFIGURATION, must be
     * present or initialize throws.
     */
    public static final String PARAM_DOCUMENT_PATHS = "PSPDFKit.Document";
    /**
     * Passwords and content signatures are string lists matching the document list; with a
     * DataProvider only the first entry of each is passed on.
     */
    public static final String PARAM_PASSWORDS = "PSPDFKit.P";
    public static final String PARAM_CONTENT_SIGNATURES = "PSPDFKit.ContentSignatures";
    public static final String PARAM_SOURCE = "PSPDFKit.Source";

    public static final String PARAM_CONFIGURATION = "PSPDFKit.Configuration";
    /**
     * Written by saveState and read back in initialize to reopen the panel that was open before
     * the activity was recreated.
     */
    public static final String PARAM_ACTIVE_MENU_ITEM = "PSPDFKit.ActiveMenuOption";

    /**
     * Assigned only through replaceFragment and looked up by tag after recreation; onResume,
     * getPage, setPage and onDestroy dereference it, so initialize must have run first.
     */
    protected PSPDFFragment fragment;

    /**
     * These ids serve both as menu item ids and as the values stored in activeMenuOption, where 0
     * is reserved for "no panel open".
     */
    static final int thumbnailGridMenuId = R.id.pspdf__menu_option_thumbnail_grid;
    static final int searchMenuId = R.id.pspdf__menu_option_search;
    static final int outlineMenuId = R.id.pspdf__menu_option_outline;

    @NonNull
    private final FragmentActivity activity;
    @NonNull
    private final ActivityListener activityListener;
    /**
     * Null until the fragment reports onDocumentLoaded, and cleared again whenever setDocument
     * starts a new load; onCreateOptionsMenu disables items while it is null.
     */
    @Nullable
    PSPDFDocument document;
    @NonNull
    private View contentView;
    /**
     * Created in onResume and unsubscribed in onPause; replaceFragment checks its state to tell
     * whether the activity is currently between those two calls.
     */
    private CompositeSubscription subscriptions;
    @NonNull
    private PSPDFActivityConfiguration configuration;
    /**
     * Rebuilt on every replaceFragment call, so its view references always belong to the current
     * fragment.
     */
    @NonNull
    private PSPDFViews views;
    /**
     * When the configuration supplies no theme, initialize falls back to a default built from the
     * activity.
     */
    private ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration;
    private DocumentThemeConfiguration documentThemeConfiguration;
    /**
     * Set in onCreateOptionsMenu only when the matching feature is enabled; while null,
     * updateMenuIcons leaves that item alone.
     */
    @Nullable
    private MenuItem thumbnailGridItem;
    @Nullable
    private MenuItem outlineItem;
    @Nullable
    private MenuItem searchItem;
    /**
     * Loaded once in initialize and reused across menu rebuilds, so the alpha set in
     * onCreateOptionsMenu and the color filter set in updateMenuIcons persist on the same drawable
     * objects.
     */
    private Drawable thumbnailGridIcon;
    private Drawable thumbnailGridIconActivated;
    private Drawable outlineIcon;
    private Drawable outlineIconActivated;
    private Drawable searchIcon;
    private Drawable searchIconActivated;
    /**
     * Holds one of the three menu ids, or 0. Each toggle method hides the other two panels before
     * changing this value, which keeps only one panel open.
     */
    private int activeMenuOption = 0;
    /**
     * Changed only by hideBars and showBars. In immersive mode, toggleSystemBars reads it but it
     * changes only later, through onSystemUiVisibilityChange.
     */
    private boolean barsVisible = true;
    /**
     * False while the inline search view is open; onCreateOptionsMenu then returns a cleared menu.
     */
    private boolean optionsMenuEnabled = true;

    /**
     * The given activity must implement {@link ActivityListener}.
     */
    public PSPDFActivityImpl(@NonNull FragmentActivity activity) {
        this.activity = activity;
        // The check runs at construction so every later callback can go through activityListener
        // without testing again.
        if (!(activity instanceof ActivityListener)) {
            throw new IllegalArgumentException("Activity passed to implementation must implement PSPDFKitActivityListener callback.");
        }
        this.activityListener = (ActivityListener) activity;
    }

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState {@link Bundle} as provided by <code>onCreate(Bundle)</code>.
     */
    @SuppressLint("InlinedApi")
    protected final void initialize(Bundle savedInstanceState) {
        // parse pspdf view configuration
        final Bundle args = activity.getIntent().getExtras();
        // Either the Uri list or the DataProvider key must be present, plus the configuration. For
        // example, extras holding only PARAM_SOURCE and PARAM_CONFIGURATION pass this test.
        if (args == null || (!args.containsKey(PARAM_DOCUMENT_PATHS) && !args.containsKey(PARAM_SOURCE))
                || !args.containsKey(PARAM_CONFIGURATION)) {
            throw new IllegalArgumentException("PSPDFKitActivity was not initialized with proper arguments!");
        }

        configuration = args.getParcelable(PARAM_CONFIGURATION);
        // containsKey succeeds even when the stored value is null, so the parcel itself is checked
        // as well.
        if (configuration == null) {
            throw new IllegalArgumentException("PSPDFKit Activity requires a configuration extra!");
        }

        if (configuration.isImmersiveMode()) {
            // Set the activity to full screen.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Layout
        contentView = LayoutInflater.from(activity).inflate(configuration.getLayout(), null);
        // The layout id comes from the configuration, so a custom layout must still provide the
        // fragment container that is checked next.
        activity.setContentView(contentView);

        final View container = activity.findViewById(R.id.pspdf__activity_fragment_container);

        if (container == null) {
            throw new PSPDFInvalidLayoutException("The activity layout is missing the required ViewGroup with id 'R.id.pspdf__activity_fragment_container.");
        }

        actionBarIconsThemeConfiguration = configuration.getActionBarIconsThemeConfiguration();
        if (actionBarIconsThemeConfiguration == null) {
            actionBarIconsThemeConfiguration = new ActionBarIconsThemeConfiguration.Builder(activity).build();
        }

        documentThemeConfiguration = configuration.getDocumentThemeConfiguration();
        if (documentThemeConfiguration == null) {
            documentThemeConfiguration = new DocumentThemeConfiguration.Builder(activity).build();
        }

        final Resources resources = activity.getResources();

        // Icons are resolved from resource ids in the theme, so a theme can replace each plain and
        // activated variant independently.
        thumbnailGridIcon = resources.getDrawable(actionBarIconsThemeConfiguration.getThumbnailGridIcon());
        thumbnailGridIconActivated = resources.getDrawable(actionBarIconsThemeConfiguration.getThumbnailGridIconActivated());
        outlineIcon = resources.getDrawable(actionBarIconsThemeConfiguration.getOutlineIcon());
        outlineIconActivated = resources.getDrawable(actionBarIconsThemeConfiguration.getOutlineIconActivated());
        searchIcon = resources.getDrawable(actionBarIconsThemeConfiguration.getSearchIcon());
        searchIconActivated = resources.getDrawable(actionBarIconsThemeConfiguration.getSearchIconActivated());

        if (configuration.isImmersiveMode()) {
            // On Jelly Bean and later, the content is laid out behind the status and navigation
            // bars, so it does not resize when they appear or vanish. The listener routes later
            // system changes to onSystemUiVisibilityChange.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // On a fresh start a new fragment is built from the extras. When both a Uri list and a
        // DataProvider are present, the Uri list wins.
        if (savedInstanceState == null) {
            List<Uri> documentUris = args.getParcelableArrayList(PARAM_DOCUMENT_PATHS);
            List<String> passwords = args.getStringArrayList(PARAM_PASSWORDS);
            List<String> contentSignatures = args.getStringArrayList(PARAM_CONTENT_SIGNATURES);
            DataProvider dataProvider = args.getParcelable(PARAM_SOURCE);

            if (documentUris != null) {
                setDocument(documentUris, passwords, contentSignatures);
            } else {
                setDocument(dataProvider, ListUtils.first(passwords), ListUtils.first(contentSignatures));
            }
        } else {
            // After recreation the fragment manager has already restored the fragment under the
            // tag used by replaceFragment. Because this.fragment is assigned before the call,
            // replaceFragment sees the same instance, skips the transaction, and only rebuilds
            // views and listeners.
            fragment = (PSPDFFragment) activity.getSupportFragmentManager().findFragmentByTag("PSPDFKit.Fragment");
            replaceFragment(fragment);
        }

        if (savedInstanceState != null) {
            // Reopens the saved panel through its toggle. For example, a saved outlineMenuId calls
            // toggleOutline, which finds the outline hidden and shows it; a saved 0 matches none
            // of the ids.
            final int activeMenuOption = savedInstanceState.getInt(PARAM_ACTIVE_MENU_ITEM);
            if (activeMenuOption == outlineMenuId) {
                toggleOutline();
            } else if (activeMenuOption == searchMenuId) {
                toggleSearch();
            } else if (activeMenuOption == thumbnailGridMenuId) {
                toggleThumbnailGrid();
            }
        }

        if (savedInstanceState == null) {
            // Only a fresh fragment jumps to the configured start page; a restored fragment keeps
            // the page it was on.
            fragment.setPage(configuration.page());
        }
    }

    protected final void saveState(Bundle outState) {
        outState.putInt(PARAM_ACTIVE_MENU_ITEM, activeMenuOption);
    }

    public void onResume() {
        // A fresh CompositeSubscription is needed on each resume because an unsubscribed one
        // immediately unsubscribes anything added to it afterwards.
        this.subscriptions = new CompositeSubscription();

        // Forward toggle immersive action to the activity.
        subscriptions.add(fragment.getEventBus()
                .eventsWithType(Events.ToggleSystemBars.class)
                .subscribe(new Action1<Events.ToggleSystemBars>() {
                    @Override
                    public void call(Events.ToggleSystemBars event) {
                        // Disable auto-hiding of the bar if a menu is visible.
                        if (activeMenuOption != 0) {
                            return;
                        }
                        // Depending on the action, set the visibility.
                        switch (event.action) {
                            // TOGGLE flips the current state, while SHOW and HIDE act only when
                            // the state differs, so repeated events do not rerun the animations or
                            // the host callbacks.
                            case Events.ToggleSystemBars.TOGGLE:
                                toggleSystemBars();
                                break;
                            case Events.ToggleSystemBars.SHOW:
                                if (!barsVisible) {
                                    showBars();
                                }
                                break;
                            case Events.ToggleSystemBars.HIDE:
                                if (barsVisible) {
                                    hideBars();
                                }
                                break;
                        }
                    }
                }));

        // Every event delivered on the main thread closes an open thumbnail grid; when the grid is
        // not open, the event is ignored.
        subscriptions.add(fragment.getEventBus().eventsMainThread().subscribe(new Action1<Events.Event>() {
            @Override
            public void call(Events.Event event) {
                if (activeMenuOption == thumbnailGridMenuId) {
                    toggleThumbnailGrid();
                }
            }
        }));
    }

    @SuppressWarnings("UnusedParameters")
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onPause() {
        // Ends both bus subscriptions; onResume creates new ones.
        subscriptions.unsubscribe();
    }

    @SuppressLint("AlwaysShowAction")
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean consume = false;
        menu.clear();

        // Options menu enabled?
        if (!optionsMenuEnabled) {
            // Returns after the clear, so the bar shows no items while the inline search is open.
            return false;
        }

        // Outline content
        if (configuration.isOutlineEnabled()) {
            outlineItem = menu.add(Menu.NONE, outlineMenuId, 0, activity.getString(R.string.pspdf__activity_menu_outline));
            // The outline item is disabled when there is no document or its outline is empty. Its
            // icon is then drawn at half alpha (128 of 255) and titled as having no outline.
            final boolean noContent = document == null || document.getInternal().outline.size() == 0;
            if (outlineIcon != null) {
                outlineIcon.setAlpha(noContent ? 128 : 255);
            }

            if (outlineItem != null) {
                if (noContent) {
                    outlineItem.setTitle(R.string.pspdf__activity_menu_no_outline);
                }
                outlineItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                outlineItem.setEnabled(!noContent);
            }
            consume = true;
        }

        // Search
        if (configuration.isSearchEnabled()) {
            // Search and the grid have no content to depend on, so they are enabled as soon as a
            // document has loaded.
            searchItem = menu.add(Menu.NONE, searchMenuId, 0, activity.getString(R.string.pspdf__activity_menu_search));
            if (searchIcon != null) {
                searchIcon.setAlpha(document != null ? 255 : 128);
            }
            if (searchItem != null) {
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchItem.setEnabled(document != null);
            }
            consume = true;
        }

        // Thumbnails
        if (configuration.isThumbnailGridEnabled()) {
            thumbnailGridItem = menu.add(Menu.NONE, thumbnailGridMenuId, 0, activity.getString(R.string.pspdf__activity_menu_pagegrid));
            if (thumbnailGridIcon != null) {
                thumbnailGridIcon.setAlpha(document != null ? 255 : 128);
            }
            if (thumbnailGridItem != null) {
                thumbnailGridItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                thumbnailGridItem.setEnabled(document != null);
            }
            consume = true;
        }

        // Hide the options menu while the inline search view (search type 1) is shown
        if (configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE && views.getSearchViewInline() != null &&
                views.getSearchViewInline().isShown()) {
            suppressOptionsMenu();
        }

        // Reapplies the tint to the newly added items so they match the panel recorded in
        // activeMenuOption.
        updateMenuIcons();
        return consume;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three panel ids and false for anything else, so the host can handle
        // other items.
        final int itemId = item.getItemId();
        if (itemId == thumbnailGridMenuId) {
            toggleThumbnailGrid();
        } else if (itemId == searchMenuId) {
            if (configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE) {
                // Toggle the inline search view with a short delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleSearch();
                    }
                }, 300);
            } else {
                toggleSearch();
            }
        } else if (itemId == outlineMenuId) {
            toggleOutline();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Toggle the search view.
     */
    private void toggleSearch() {
        // Mutually exclusive
        if (views.getThumbnailGridView() != null) {
            views.getThumbnailGridView().hide();
        }
        if (views.getOutlineView() != null) {
            views.getOutlineView().hide();
        }

        if (configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE) {
            // The inline search view is expected to exist whenever the configured search type is
            // inline.
            if (views.getSearchViewInline().isDisplayed()) {
                activeMenuOption = 0;
                views.getSearchViewInline().hide();
                optionsMenuEnabled = true;
                activity.invalidateOptionsMenu();
            } else {
                activeMenuOption = searchMenuId;
                views.getSearchViewInline().show();
                suppressOptionsMenu();
            }
        } else {
            if (views.getSearchViewModular().isDisplayed()) {
                activeMenuOption = 0;
                views.getSearchViewModular().hide();
            } else {
                activeMenuOption = searchMenuId;
                views.getSearchViewModular().show();
            }
        }
        updateMenuIcons();
    }

    /**
     * Toggle the outline view.
     */
    private void toggleOutline() {
        // Hides the grid and either search variant first. The outline view itself is expected to
        // exist, since this is reached only from the outline item or a saved outline state.
        if (views.getThumbnailGridView() != null) {
            views.getThumbnailGridView().hide();
        }
        hideSearchView();

        if (views.getOutlineView().isDisplayed()) {
            activeMenuOption = 0;
            views.getOutlineView().hide();
        } else {
            activeMenuOption = outlineMenuId;
            views.getOutlineView().show();
        }
        updateMenuIcons();
    }

    /**
     * Toggle the grid view.
     */
    private void toggleThumbnailGrid() {
        // Mirrors toggleOutline. The thumbnail grid view is expected to exist because this is
        // reached only from the grid item, a saved grid state or the bus events.
        hideSearchView();
        if (views.getOutlineView() != null) {
            views.getOutlineView().hide();
        }

        if (views.getThumbnailGridView().isDisplayed()) {
            activeMenuOption = 0;
            views.getThumbnailGridView().hide();
        } else {
            activeMenuOption = thumbnailGridMenuId;
            views.getThumbnailGridView().show();
        }
        updateMenuIcons();
    }

    private void hideSearchView() {
        // Hides whichever search variant the configuration selects without touching
        // activeMenuOption; each caller then sets that field itself.
        if (configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE) {
            views.getSearchViewInline().hide();
        } else {
            views.getSearchViewModular().hide();
        }
    }

    /**
     * Updates the menu icons state based on their visibility.
     */
    private void updateMenuIcons() {
        // SRC_ATOP colors only the drawable's opaque pixels, so the icon keeps its shape and the
        // alpha set in onCreateOptionsMenu.
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        final int iconColor = actionBarIconsThemeConfiguration.getIconsColor();
        final int iconColorActivated = actionBarIconsThemeConfiguration.getIconsColorActivated();

        if (outlineItem != null) {
            // The open panel's item shows its activated icon in the activated color, and every
            // other item shows its plain icon in the normal color.
            if (activeMenuOption == outlineMenuId) {
                outlineIconActivated.setColorFilter(iconColorActivated, mode);
                outlineItem.setIcon(outlineIconActivated);
            } else if (outlineIcon != null) {
                outlineIcon.setColorFilter(iconColor, mode);
                outlineItem.setIcon(outlineIcon);
            }
        }

        // Search
        if (searchItem != null) {
            if (activeMenuOption == searchMenuId) {
                searchIconActivated.setColorFilter(iconColorActivated, mode);
                searchItem.setIcon(searchIconActivated);
            } else {
                searchIcon.setColorFilter(iconColor, mode);
                searchItem.setIcon(searchIcon);
            }
        }

        // Grid
        if (thumbnailGridItem != null) {
            if (activeMenuOption == thumbnailGridMenuId) {
                thumbnailGridIconActivated.setColorFilter(iconColorActivated, mode);
                thumbnailGridItem.setIcon(thumbnailGridIconActivated);
            } else {
                thumbnailGridIcon.setColorFilter(iconColor, mode);
                thumbnailGridItem.setIcon(thumbnailGridIcon);
            }
        }
    }

    // DocumentListener

    @Override
    public void onDocumentLoaded(@NonNull final PSPDFDocument document) {
        // Stores the document and informs the host before handing it to the views, so the host
        // sees the load first.
        this.document = document;
        activityListener.onDocumentLoaded(document);

        // Set the title of the activity.
        activityListener.onSetActivityTitle(configuration, document);

        views.getFragment().getEventBus()
                .eventsMainThread().doOnNext(new Action1<Events.Event>() {
            @Override
            public void call(Events.Event ignore) {
                if (activeMenuOption == thumbnailGridMenuId) {
                    toggleThumbnailGrid();
                }
            }
        });

        // Each view that exists gets the document and the fragment's event bus. The panels also
        // register this object, so onHide resets the menu state when a panel closes by itself.
        if (views.getThumbnailBarView() != null) {
            views.getThumbnailBarView().setDocument(document, configuration.getConfiguration(), fragment.getEventBus());
        }
        if (views.getThumbnailGridView() != null) {
            views.getThumbnailGridView().setDocument(document, configuration.getConfiguration(), fragment.getEventBus());
        }
        if (views.getSearchViewInline() != null) {
            views.getSearchViewInline().setDocument(document, fragment.getEventBus());
            views.getSearchViewInline().setOnVisibilityChangedListener(this);
        }
        if (views.getSearchViewModular() != null) {
            views.getSearchViewModular().setDocument(document, fragment.getEventBus());
            views.getSearchViewModular().setOnVisibilityChangedListener(this);
        }
        if (views.getOutlineView() != null) {
            views.getOutlineView().setDocument(document, fragment.getEventBus());
            views.getOutlineView().setOnVisibilityChangedListener(this);
        }

        // Check document outline if we have content.
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDocumentLoadFailed(Throwable throwable) {
        // On failure the thumbnail bar is hidden, and the menu is rebuilt while document is still
        // null, so its items stay disabled.
        if (getViews().getThumbnailBarView() != null) {
            getViews().getThumbnailBarView().setVisibility(View.INVISIBLE);
        }

        activityListener.onDocumentLoadFailed(throwable);
        activity.supportInvalidateOptionsMenu();
    }

    // DocumentListener end.

    /**
     * Set the visibility of all system bars based on the current status.
     */
    @SuppressLint("InlinedApi")
    protected final void toggleSystemBars() {
        // Don't hide bars if we have active menu options
        if (activeMenuOption != 0) {
            hideKeyboard();
            return;
        }
        if (configuration.isImmersiveMode()) {
            // In immersive mode only system UI flags are set here; barsVisible and the thumbnail
            // bar follow later through onSystemUiVisibilityChange. On KitKat a hide sets
            // HIDE_NAVIGATION, FULLSCREEN, the three LAYOUT flags and IMMERSIVE, which keeps the
            // bars hidden until the user swipes from an edge.
            if (barsVisible) {
                int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN |
                            // These flags are only available on Android JellyBean+
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            } else {
                // On Jelly Bean and later a show keeps only the LAYOUT flags, so the bars return
                // while the content stays laid out behind them; earlier versions clear all flags.
                int visibility = View.SYSTEM_UI_FLAG_VISIBLE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Enable new flags in JellyBean.
                    visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }

                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            }
        } else {
            // Outside immersive mode the bars are hidden or shown directly.
            if (barsVisible) {
                hideBars();
            } else {
                showBars();
            }
        }
    }

    private void hideKeyboard() {
        // The keyboard is closed through the focused view's window token; with nothing focused,
        // the method does nothing.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Hide display elements.
     */
    protected final void hideBars() {
        // If search is visible don't hide the controls
        hideKeyboard();
        // The keyboard is hidden even when this returns early. While the inline search is shown
        // the bars stay up, and barsVisible stays true.
        if (views.getSearchViewInline() != null && views.getSearchViewInline().isShown()) {
            return;
        }
        barsVisible = false;

        activityListener.onToggleActionbarVisibility(false);

        // The thumbnail bar slides down by its own height, and the page number overlay moves by
        // the same amount so both move together. For example, a 120 px bar makes both translate
        // from 0 to 120. The thumbnail bar view must exist when the bar is enabled.
        if (configuration.isThumbnailBarEnabled()) {
            List<Animator> animations = new ArrayList<>();
            animations.add(ObjectAnimator.ofFloat(views.getThumbnailBarView(), "translationY", 0, views.getThumbnailBarView().getHeight()));

            if (configuration.isShowPageNumberOverlay()) {
                // animate page number overlay too!
                animations.add(ObjectAnimator.ofFloat(views.getPageNumberOverlayView(), "translationY", 0, views.getThumbnailBarView().getHeight()));
            }

            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.start();
        }
    }

    /**
     * Show display elements.
     */
    protected final void showBars() {
        barsVisible = true;

        activityListener.onToggleActionbarVisibility(true);

        if (configuration.isThumbnailBarEnabled()) {
            List<Animator> animations = new ArrayList<>();
            // The animation starts from the current translationY rather than from the bar height,
            // so a hide that is still running reverses from where it is. Calling this while the
            // bars are already visible animates from 0 to 0.
            animations.add(ObjectAnimator.ofFloat(views.getThumbnailBarView(), "translationY", views.getThumbnailBarView().getTranslationY(), 0));

            if (configuration.isShowPageNumberOverlay()) {
                // animate page number overlay too!
                animations.add(ObjectAnimator.ofFloat(views.getPageNumberOverlayView(), "translationY", views.getPageNumberOverlayView().getTranslationY(), 0));
            }

            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.start();
        }
    }

    // Visibility listener.

    @Override
    public void onShow(View v) {
    }

    @Override
    public void onHide(View v) {
        // Reset icons if a submodule was hidden
        if (activeMenuOption != 0) {
            activeMenuOption = 0;
            updateMenuIcons();
        }
        // Only the inline search suppresses the menu, and it may hide itself on a touch below it.
        if (!optionsMenuEnabled) {
            optionsMenuEnabled = true;
            activity.invalidateOptionsMenu();
        }
    }

    // Visibility listener. end.

    /**
     * Handles back press. Returns true if back press was consumed.
     */
    public boolean onBackPressed() {
        // Close menu options.
        if (activeMenuOption == thumbnailGridMenuId) {
            toggleThumbnailGrid();
        } else if (activeMenuOption == outlineMenuId) {
            toggleOutline();
        } else if (activeMenuOption == searchMenuId) {
            toggleSearch();
        } else {
            return false;
        }
        // consume
        return true;
    }

    /**
     * Returns the page of the current document.
     */
    protected final int getPage() {
        // Both page methods delegate to the current fragment, so they require initialize to have
        // run.
        return fragment.getPage();
    }

    /**
     * Scrolls the current document to a given page.
     */
    protected final void setPage(int page) {
        fragment.setPage(page);
    }

    // Hide menu.

    private void suppressOptionsMenu() {
        // The invalidation makes onCreateOptionsMenu run again, and it returns a cleared menu
        // while this flag is false.
        optionsMenuEnabled = false;
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The presence of these system ui visibility flags tell us whether the system bars are
        // visible or not.
        if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0) {
            hideBars();
        } else {
            showBars();
        }
    }

    public void onDestroy() {
        // remove cab callback
        fragment.setTextSelectionListener(null);
    }

    // Page click listener.

    @SuppressWarnings("UnusedParameters")
    @Override
    public boolean onPageClick(@NonNull PSPDFDocument document, int page, @Nullable MotionEvent event, @Nullable PointF viewCoordinates, @Nullable Annotation annotationAtPoint) {
        // Toggle the system bars only when no annotation was tapped
        if (annotationAtPoint == null) {
            // A tap on an annotation returns false and leaves the bars alone; any other tap
            // toggles the bars and is consumed.
            toggleSystemBars();
            return true;
        }
        return false;
    }

    // Page click listener. end.

    // Document click listener.

    @Override
    public boolean onDocumentClick() {
        // Every document click toggles the bars and reports the click as consumed.
        toggleSystemBars();
        return true;
    }

    // Document click listener. end.


    // page change listener.

    @Override
    public void onPageChanged(@NonNull PSPDFDocument document, int page) {
        if (configuration.isShowPageNumberOverlay() && views.getPageNumberOverlayView() != null) {
            // page is zero-based, so the overlay shows page + 1 of the page count; for example,
            // page 0 of a 10-page document passes 1 and 10 to the format string.
            views.getPageNumberOverlayView().setText(activity.getString(R.string.pspdf__page_overlay, page + 1, document.getPageCount()));
            // Cancelling first means a quick page change restarts from the current alpha. After
            // the fade-in ends, the fade-out starts 1500 ms later, and its listener is cleared so
            // the sequence does not loop.
            views.getPageNumberOverlayView().animate().cancel();
            views.getPageNumberOverlayView().animate().alpha(1f).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    views.getPageNumberOverlayView().animate().alpha(0f).setStartDelay(1500).setListener(null);
                }
            });
        }

        if (views.getThumbnailBarView() != null) {
            // Keeps the thumbnail bar's highlight on the page now displayed.
            views.getThumbnailBarView().setCurrentPage(page);
        }
    }

    // page change listener. end.

    /**
     * Returns an instance of the views used by this activity.
     */
    @NonNull
    public PSPDFViews getViews() {
        return views;
    }

    /**
     * Sets (and possibly replaces) the document displayed in this activity.
     *
     * @param documentPaths  A list of document URIs.
     * @param passwords      A list of passwords
     * @param contentSignatures A list of content signatures.
     */
    public void setDocument(@NonNull List<Uri> documentPaths, @Nullable List<String> passwords, @Nullable List<String> contentSignatures) {
        // reset document reference
        document = null;
        // Clearing document first keeps the menu items disabled until the new fragment reports
        // onDocumentLoaded.
        final PSPDFFragment newFragment = PSPDFFragment.newInstance(
                documentPaths, passwords, contentSignatures,
                configuration.getConfiguration());
        replaceFragment(newFragment);
    }

    /**
     * Sets (and possibly replaces) the document displayed in this activity.
     *
     * @param dataProvider  Datasource for rendering a document.
     * @param password      Password to display the document.
     * @param contentSignature Content signature for this document.
     */
    public void setDocument(@NonNull DataProvider dataProvider, @Nullable String password, @Nullable String contentSignature) {
        // reset document reference
        document = null;
        // Same flow as the Uri overload, but for a single DataProvider source with one password
        // and one signature.
        final PSPDFFragment newFragment = PSPDFFragment.newInstance(dataProvider, password, contentSignature, configuration.getConfiguration());
        replaceFragment(newFragment);
    }

    private void replaceFragment(PSPDFFragment newFragment) {
        // Passing the fragment already held skips the transaction, which is how initialize rebinds
        // a restored fragment. Otherwise the old views drop their document and the new fragment
        // takes the container under the tag that initialize looks up after recreation.
        if (this.fragment != newFragment) {
            if (this.views != null) {
                this.views.resetDocument();
            }

            this.fragment = newFragment;
            // Add fragment to activity.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pspdf__activity_fragment_container, fragment, "PSPDFKit.Fragment")
                    .commit();
            // While resumed, the bus subscriptions move to the new fragment once its views exist.
            if (subscriptions != null && !subscriptions.isUnsubscribed()) {
                // Runs only between onResume and onPause: subscriptions is null before the first
                // resume and unsubscribed after a pause. Without the immediate execution, the
                // commit would run later, after the re-subscription below.
                activity.getSupportFragmentManager().executePendingTransactions();
                onPause();
                onResume();
            }
        }

        // The views are rebuilt and the title reset with a null document on every call, including
        // the same-fragment case; onDocumentLoaded sets the real title later.
        this.views = new PSPDFViews(contentView, fragment, configuration);
        activityListener.onSetActivityTitle(configuration, null);

        // Routes load results back to this object. Text selection icons use the normal icon color,
        // and the page background comes from the document theme.
        fragment.setDocumentListener(this);
        fragment.setTextSelectionListener(new DefaultTextSelectionListener(activity, fragment, actionBarIconsThemeConfiguration.getIconsColor()));

        // Themeing
        fragment.setBackgroundColor(documentThemeConfiguration.getBackgroundColor());
    }
}
