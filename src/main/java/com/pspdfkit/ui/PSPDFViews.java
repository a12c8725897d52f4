/*
 * Finds the document-related views in the inflated activity layout and keeps each one only if the
 * configuration enables it, applying any configured theme. A view that is disabled is set GONE and
 * its field stays null. A view whose id is missing from the layout is null as well. The inline
 * search view is created in code rather than looked up. resetDocument clears the document from
 * every view that is held, and the page number overlay takes no part because it holds no document.
 */
package com.pspdfkit.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;

/**
 * Holds the views of the activity layout that work with the fragment: thumbnail bar, page number
 * overlay, thumbnail grid, search views and outline view. Views turned off by the configuration
 * are hidden and not handed out. Of the two search views only the one of the configured search
 * type is handed out, even while search is turned off.
 */
public class PSPDFViews {
    @NonNull
    private final PSPDFFragment fragment;
    /**
     * Each nullable view field is null when the layout lacks its id or the configuration turns the
     * view off.
     */
    @Nullable
    private final PSPDFThumbnailBar thumbnailBarView;
    @Nullable
    private final TextView pageNumberOverlayView;
    @Nullable
    private final PSPDFThumbnailGrid thumbnailGridView;
    @Nullable
    private final PSPDFSearchViewInline searchViewInline;
    @Nullable
    private final PSPDFSearchViewModular searchViewModular;
    @Nullable
    private final PSPDFOutlineView outlineView;

    /**
     * @param contentView   The inflated activity layout. Its context must be the activity.
     * @param fragment      The fragment showing the document.
     * @param configuration The activity configuration.
     */
    public PSPDFViews(@NonNull View contentView, @NonNull PSPDFFragment fragment, @NonNull PSPDFActivityConfiguration configuration) {
        this.fragment = fragment;

        // The type is inferred from the field, so an id bound to another view class throws
        // ClassCastException here.
        thumbnailBarView = enabledOrHidden(contentView.findViewById(R.id.pspdf__activity_thumbnail_bar),
                configuration.isThumbnailBarEnabled());
        // With no theme configured, the view keeps the theme it got from the layout.
        if (thumbnailBarView != null && configuration.getThumbnailBarThemeConfiguration() != null) {
            thumbnailBarView.setThemeConfiguration(configuration.getThumbnailBarThemeConfiguration());
        }

        pageNumberOverlayView = enabledOrHidden(contentView.findViewById(R.id.pspdf__activity_page_overlay),
                configuration.isShowPageNumberOverlay());

        thumbnailGridView = enabledOrHidden(contentView.findViewById(R.id.pspdf__activity_thumbnail_grid),
                configuration.isThumbnailGridEnabled());
        if (thumbnailGridView != null && configuration.getThumbnailGridThemeConfiguration() != null) {
            thumbnailGridView.setThemeConfiguration(configuration.getThumbnailGridThemeConfiguration());
        }

        outlineView = enabledOrHidden(contentView.findViewById(R.id.pspdf__activity_outline_view),
                configuration.isOutlineEnabled());
        if (outlineView != null && configuration.getOutlineThemeConfiguration() != null) {
            outlineView.setThemeConfiguration(configuration.getOutlineThemeConfiguration());
        }

        // Any search type other than SEARCH_INLINE counts as modular.
        final boolean inlineSearch = configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE;
        // The inline search view becomes the action bar's custom view when shown, so it must not
        // have a parent in the layout. It is created with the activity as its context.
        searchViewInline = inlineSearch ? new PSPDFSearchViewInline(contentView.getContext()) : null;
        // The inline view exists only for inline search, so its theme is applied only then.
        if (searchViewInline != null && configuration.getInlineSearchThemeConfiguration() != null) {
            searchViewInline.setThemeConfiguration(configuration.getInlineSearchThemeConfiguration());
        }

        // Enabled exactly when search is not inline, regardless of whether search is turned on.
        searchViewModular = enabledOrHidden(contentView.findViewById(R.id.pspdf__activity_search_view_modular), !inlineSearch);
        if (searchViewModular != null && configuration.getModularSearchThemeConfiguration() != null) {
            searchViewModular.setThemeConfiguration(configuration.getModularSearchThemeConfiguration());
        }
    }

    /**
     * Returns the view cast to the wanted type if enabled; a disabled view is set GONE and null is
     * returned.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    private static <T extends View> T enabledOrHidden(@Nullable View view, boolean enabled) {
        // Example: a found view with enabled false is hidden and gives null; a missing view gives
        // null whatever the flag; a found view with enabled true is returned unchanged.
        if (view != null && !enabled) {
            view.setVisibility(View.GONE);
            return null;
        }
        // The cast is unchecked because of erasure, so a type mismatch surfaces at the caller's
        // assignment.
        return (T) view;
    }

    @NonNull
    public PSPDFFragment getFragment() {
        return fragment;
    }

    @Nullable
    public PSPDFThumbnailBar getThumbnailBarView() {
        return thumbnailBarView;
    }

    @Nullable
    public TextView getPageNumberOverlayView() {
        return pageNumberOverlayView;
    }

    @Nullable
    public PSPDFThumbnailGrid getThumbnailGridView() {
        return thumbnailGridView;
    }

    @Nullable
    public PSPDFSearchViewInline getSearchViewInline() {
        return searchViewInline;
    }

    @Nullable
    public PSPDFSearchViewModular getSearchViewModular() {
        return searchViewModular;
    }

    @Nullable
    public PSPDFOutlineView getOutlineView() {
        return outlineView;
    }

    /**
     * Removes the document from all views, before they are replaced for a new fragment.
     */
    public void resetDocument() {
        // Each view is cleared only if it is held, so disabled or missing views are skipped.
        if (thumbnailBarView != null) {
            thumbnailBarView.clearDocument();
        }
        if (thumbnailGridView != null) {
            thumbnailGridView.clearDocument();
        }
        if (searchViewInline != null) {
            searchViewInline.clearDocument();
        }
        if (searchViewModular != null) {
            searchViewModular.clearDocument();
        }
        if (outlineView != null) {
            outlineView.clearDocument();
        }
    }
}
