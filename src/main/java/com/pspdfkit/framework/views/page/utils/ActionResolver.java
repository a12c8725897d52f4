/*
 * Base class of the text selection menus. It keeps the menu resource and the listener that
 * subclasses use in their action mode callbacks. Each subclass decides how show() starts the mode
 * and how dismiss() ends it. A subclass must clear its stored mode before finishing it, so that a
 * dismiss() reached again from the listener does nothing.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;

/**
 * An action mode menu shown while text is selected. It inflates a menu resource, hands item clicks
 * to its listener and tells the listener when the action mode is gone.
 */
public abstract class ActionResolver {

    /** Receives the clicks of the menu and the end of its action mode. */
    public interface MenuItemListener {

        /**
         * Called when a menu item was clicked.
         *
         * @param id the id of the clicked item.
         * @return true if the click was handled.
         */
        boolean onMenuItemClicked(int id);

        /** Called when the action mode has been closed, by the user or by {@link #dismiss()}. */
        void destroyActionMode();
    }

    /**
     * Inflated each time a subclass creates its action mode.
     */
    @MenuRes
    protected final int menuRes;

    /**
     * Subclasses call this listener without checking it for null.
     */
    @NonNull
    protected final MenuItemListener listener;

    /**
     * Neither value is checked here.
     */
    protected ActionResolver(@MenuRes int menuRes, @NonNull MenuItemListener listener) {
        this.menuRes = menuRes;
        this.listener = listener;
    }

    /**
     * Starts the action mode with the menu.
     *
     * @param activity   the activity that shows the action mode.
     * @param iconsColor the colour of the action bar icons (see PSPDFActivityImpl). The text
     *                   selection menu items have no icons, so it is not used.
     */
    public abstract void show(@NonNull Activity activity, int iconsColor);

    /**
     * Finishes the action mode. Calling it again, also from within {@link
     * MenuItemListener#destroyActionMode()}, does nothing.
     */
    public abstract void dismiss();
}
