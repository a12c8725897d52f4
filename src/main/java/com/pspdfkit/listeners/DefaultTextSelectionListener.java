package com.pspdfkit.listeners;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;

import com.pspdfkit.R;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.text.SpeechObservableFactory;
import com.pspdfkit.framework.text.SpeechFlatMapper;
import com.pspdfkit.framework.text.SpeechSubscriber;
import com.pspdfkit.framework.views.page.utils.ActionResolver;
import com.pspdfkit.framework.views.page.utils.ActionModeTextMenu;
import com.pspdfkit.framework.views.page.utils.SupportActionModeTextMenu;
import com.pspdfkit.ui.PSPDFFragment;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Provides a default implementation for the text selection action mode.
 */
public class DefaultTextSelectionListener implements ActionResolver.MenuItemListener, TextSelectionListener {

    /**
     * Parent activity.
     */
    @NonNull
    private final Activity activity;

    /**
     * {@link PSPDFFragment} we are using.
     */
    @NonNull
    private final PSPDFFragment fragment;

    /**
     * Style id to use for the floating actionbar.
     */
    private final int styleId;

    /**
     * Used menu object (for release).
     */
    @Nullable
    private ActionResolver menu;

    /**
     * Creates a new instance of the text selection listener.
     *
     * @param activity {@link Activity} to use.
     * @param fragment {@link PSPDFFragment} to use.
     * @param styleId  Style id to use for floating action mode.
     */
    public DefaultTextSelectionListener(@NonNull final Activity activity,
                                        @NonNull final PSPDFFragment fragment,
                                        final int styleId) {
        this.styleId = styleId;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public boolean onTextSelectionStarted(PSPDFDocument document, int position, int length, int pageIndex) {
        // Create floating action mode.
        // The activity could be based on the old v7 appcompat library or it might use the ActionBar.
        // PSPDFKit provides different implementations for both actionbar methods.
        if (activity instanceof ActionBarActivity) {
            // ActionBarActivity comes from appcompat and needs the support action-mode menu. Any
            // other activity gets the framework one. Both inflate the same menu and report clicks
            // back to this listener.
            menu = new SupportActionModeTextMenu(R.menu.pspdf__menu_text_selection, this);
        } else {
            menu = new ActionModeTextMenu(R.menu.pspdf__menu_text_selection, this);
        }
        // The menu is kept so onTextSelectionEnded can dismiss it. Returning true keeps the
        // default text selection action mode.
        menu.show(activity, styleId);
        return true;
    }

    @Override
    public void onTextSelectionChanged(PSPDFDocument document, int position, int length, int pageIndex) {
        // Do nothing with this call.
    }

    @Override
    public boolean onMenuItemClicked(int id) {
        boolean handled = false;
        if (id == R.id.pspdf__menu_copy) {
            final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is empty; only the text is used. The selection is cleared after
            // copying.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", fragment.getSelectedText()));
            fragment.clearTextSelection();
            handled = true;
        } else if (id == R.id.pspdf__menu_speak) {
            final String selectedText = fragment.getSelectedText();
            // Nothing is spoken without selected text, but the click still counts as handled.
            if (selectedText != null) {
                // Speak the selected text on a background thread.
                final Context applicationContext = activity.getApplicationContext();
                // Defer creates the speech source per subscription, and subscribeOn moves that
                // work to the io scheduler. The subscription is not kept, so it is not cancelled
                // here.
                Observable.defer(new SpeechObservableFactory(applicationContext)).flatMap(new SpeechFlatMapper(selectedText))
                        .subscribeOn(Schedulers.io()).subscribe(new SpeechSubscriber());
            }
            handled = true;
        }
        // False for every id other than copy and speak.
        return handled;
    }

    @Override
    public void onTextSelectionEnded(int pageIndex) {
        // The null check makes repeated end calls harmless. Clearing the field lets the next
        // selection create a fresh menu.
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }

    @Override
    public void destroyActionMode() {
        fragment.clearTextSelection();
    }

}
