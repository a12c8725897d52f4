/*
 * Lists a document's outline in a ListView that fills the view, and turns a tap on an entry into
 * an event on the EventBus. setDocument builds the adapter and stores the bus, and clearDocument
 * drops both again. show and hide change visibility only on a real change and tell the optional
 * listener. The theme configuration is always non-null after construction and is reapplied to the
 * adapter whenever either one changes.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.views.adapters.OutlineAdapter;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

/**
 * Lists the outline (table of contents) of a document. Tapping an entry shows its page, or runs
 * its action, and hides the view.
 */
public class PSPDFOutlineView extends FrameLayout implements AdapterView.OnItemClickListener {

    private final ListView listView;
    /**
     * Never null once the constructor has run, because applyThemeConfiguration builds a default
     * configuration.
     */
    private OutlineThemeConfiguration themeConfiguration;
    /**
     * Null before setDocument and after clearDocument; taps are then ignored apart from hiding the
     * view.
     */
    @Nullable
    private OutlineAdapter adapter;
    @Nullable
    private EventBus eventBus;
    @Nullable
    private OnVisibilityChangedListener visibilityListener;
    /**
     * Tracked apart from the View visibility so that show and hide notify the listener only on a
     * real change.
     */
    private boolean displayed;

    public PSPDFOutlineView(Context context) {
        this(context, null);
    }

    public PSPDFOutlineView(Context context, AttributeSet attrs) {
        // Passes this library's style attribute as the default style.
        this(context, attrs, R.attr.pspdf__outlineViewStyle);
    }

    public PSPDFOutlineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden; show() makes it visible.
        setVisibility(View.GONE);

        listView = new ListView(context);
        listView.setOnItemClickListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        applyThemeConfiguration();
    }

    private void applyThemeConfiguration() {
        // Only null on the first call from the constructor; setThemeConfiguration assigns first.
        if (themeConfiguration == null) {
            themeConfiguration = new OutlineThemeConfiguration.Builder(getContext()).build();
        }

        setBackgroundColor(themeConfiguration.getBackgroundColor());
        // Zero means no selector is configured, and the list keeps its default one.
        if (themeConfiguration.getListSelector() != 0) {
            listView.setSelector(themeConfiguration.getListSelector());
        }
        if (adapter != null) {
            // An adapter that already exists gets the new text color, and notifyDataSetChanged
            // redraws its rows.
            adapter.defaultTextColor = themeConfiguration.getDefaultTextColor();
            adapter.notifyDataSetChanged();
        }
    }

    public void setThemeConfiguration(@NonNull OutlineThemeConfiguration themeConfiguration) {
        this.themeConfiguration = themeConfiguration;
        applyThemeConfiguration();
    }

    /**
     * Sets the document whose outline is listed and the event bus used for posting events.
     */
    public void setDocument(@NonNull PSPDFDocument document, @NonNull EventBus eventBus) {
        this.eventBus = eventBus;
        // Each call builds a new adapter that replaces the previous one; the old bus is replaced
        // too.
        adapter = new OutlineAdapter(getContext(), document.getOutline());
        // themeConfiguration is non-null here, set in the constructor or by setThemeConfiguration.
        adapter.defaultTextColor = themeConfiguration.getDefaultTextColor();
        listView.setAdapter(adapter);
    }

    public void setOnVisibilityChangedListener(@Nullable OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void show() {
        // Calling show twice fires onShow only once.
        if (!displayed) {
            displayed = true;
            setVisibility(View.VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onShow(this);
            }
        }
    }

    public void hide() {
        if (displayed) {
            displayed = false;
            setVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onHide(this);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries without an action, or a tap while no document is set, post nothing.
        final Action action = adapter == null ? null : adapter.getElement(position).getAction();
        if (action != null && eventBus != null) {
            // A GOTO action is posted as ShowPage with its page, and any other action type is
            // posted as ExecuteAction.
            if (action.getType() == ActionType.GOTO) {
                eventBus.post(new Events.ShowPage(((GoToAction) action).getPage()));
            } else {
                eventBus.post(new Events.ExecuteAction(action));
            }
        }
        // The view hides after every tap, whether or not anything was posted.
        hide();
    }

    /**
     * Hides the view and drops the document until setDocument is called again.
     */
    public void clearDocument() {
        // hide runs first, so the listener's onHide fires while the document is still attached.
        hide();
        listView.setAdapter(null);
        adapter = null;
        eventBus = null;
    }
}
