package com.pspdfkit.annotations.actions;

import android.support.annotation.NonNull;

/**
 * <p>Something that happens when a link or outline element is activated, such as going to a page
 * or opening a URI.</p>
 */
public abstract class Action {

    /**
     * Get the type of this action.
     *
     * @return the action type
     */
    @NonNull
    public abstract ActionType getType();
}
