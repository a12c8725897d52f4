/*
 * Shows a document in an activity that uses the support action bar, and hands almost all of its
 * work to a PSPDFActivityImpl. The impl is created in onCreate and gets the lifecycle, menu, back
 * and window-focus events. It calls back through ActivityListener to show or hide the action bar
 * and to set the title. Call order is kept deliberate: onResume and onSaveInstanceState reach the
 * impl after super, while onPause and onDestroy reach it before super, so it is torn down in the
 * reverse order of its setup.
 */
package com.pspdfkit.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.listeners.ActivityListener;

/**
 * Activity showing a document like {@link PSPDFActivity}, using the support action bar. It needs an
 * AppCompat theme. Start it through {@link PSPDFActivity#showDocument} with a configuration naming
 * this class.
 */
public class PSPDFAppCompatActivity extends ActionBarActivity implements ActivityListener {

    /**
     * Null until onCreate runs, and every override dereferences it, so none of them may run before
     * onCreate.
     */
    PSPDFActivityImpl impl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        impl = new PSPDFActivityImpl(this);
        impl.initialize(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The fragment's views exist from onStart on, which impl.onResume needs.
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPause() {
        // The impl pauses before the activity's own pause, the reverse of the order used in
        // onResume.
        impl.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so the impl's entries go into the same bundle after the activity's own
        // state.
        impl.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return impl.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The impl gets the item first, and super sees it only when the impl did not consume it.
        return impl.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A true result from the impl means it handled the back press, so the activity stays open.
        if (!impl.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        impl.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onToggleActionbarVisibility(boolean visible) {
        // This can be null when the theme supplies no action bar, and then visibility requests are
        // ignored.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onDocumentLoaded(@NonNull PSPDFDocument document) {
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
    }

    /**
     * Sets the configured title, or else the document's title. With neither the title stays as it
     * is.
     */
    @Override
    public void onSetActivityTitle(@NonNull PSPDFActivityConfiguration configuration, @Nullable PSPDFDocument document) {
        // A null result means neither the configuration nor the document gave a title.
        final String title = PSPDFActivity.resolveTitle(configuration, document);
        if (title != null) {
            setTitle(title);
        }
    }
}
