/*
 * Holds one 0-based page index, fixed at construction, and checks no range on it. getType returns
 * GOTO, so code holding a plain Action can switch on the type and then cast to this class to read
 * the page.
 */
package com.pspdfkit.annotations.actions;

import android.support.annotation.NonNull;

/**
 * <p>This type of {@link Action} goes to a page of the document.</p>
 */
public class GoToAction extends Action {

    private final int page;

    /**
     * Creates an action that goes to the given page.
     *
     * @param page the 0-based page index
     */
    public GoToAction(int page) {
        this.page = page;
    }

    /**
     * Get the page this action goes to.
     *
     * @return the 0-based page index
     */
    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        return "GoToAction{" +
                "page=" + page +
                '}';
    }

    @NonNull
    @Override
    public ActionType getType() {
        return ActionType.GOTO;
    }
}
