package com.pspdfkit.listeners;

import android.view.View;

/**
 * Receives show and hide events of views that open and close themselves, such as the search and
 * outline views.
 */
public interface OnVisibilityChangedListener {
    /**
     * Called when the view was shown.
     *
     * @param view The view which was shown.
     */
    void onShow(View view);

    /**
     * Called when the view was hidden.
     *
     * @param view The view which was hidden.
     */
    void onHide(View view);
}
