/*
 * Shows the menu in a framework action mode, with itself as the callback. show() starts the mode,
 * onCreateActionMode inflates the menu, and clicks go to the listener. When the mode ends, it
 * clears the stored mode and tells the listener, whether the user or dismiss() ended it.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Text selection menu in the framework action mode of an {@link Activity}.
 */
public final class ActionModeTextMenu extends ActionResolver implements ActionMode.Callback {

    @Nullable
    private ActionMode actionMode;

    public ActionModeTextMenu(@MenuRes int menuRes, @NonNull MenuItemListener listener) {
        super(menuRes, listener);
    }

    @Override
    public void show(@NonNull Activity activity, int iconsColor) {
        // The platform returns null when no action mode starts, and dismiss() then has nothing to
        // finish.
        actionMode = activity.startActionMode(this);
    }

    @Override
    public void dismiss() {
        // Finishing calls onDestroyActionMode, which can lead back here.
        final ActionMode mode = actionMode;
        actionMode = null;
        if (mode != null) {
            mode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuRes, menu);
        // Returning true lets the action mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return listener.onMenuItemClicked(item.getItemId());
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        listener.destroyActionMode();
    }
}
