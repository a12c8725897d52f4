/*
 * Static builders turn a document source and a configuration into an intent for the configured
 * activity class. They fall back to PSPDFActivity when no class is set or the name cannot be
 * loaded. Once started, the activity creates a PSPDFActivityImpl in onCreate and forwards
 * lifecycle, menu, back and window focus events to it. The ActivityListener callbacks show or hide
 * the framework action bar and set the title, and the load callbacks are empty here for subclasses
 * to override.
 */
package com.pspdfkit.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.utilities.ListUtils;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.listeners.ActivityListener;

import java.util.List;

/**
 * Activity showing a document with thumbnail bar, page grid, search and outline, using the
 * framework action bar. Start it with {@link #showDocument(Context, Uri, PSPDFActivityConfiguration)}
 * or {@link #showDocument(Context, DataProvider, PSPDFActivityConfiguration)}.
 */
public class PSPDFActivity extends FragmentActivity implements ActivityListener {

    /**
     * Package-private and null until onCreate, yet every forwarded callback relies on it.
     */
    PSPDFActivityImpl impl;

    /**
     * Shows a document in the activity named by the configuration, or in PSPDFActivity.
     */
    public static void showDocument(@NonNull Context context, @NonNull Uri documentUri, @NonNull PSPDFActivityConfiguration configuration) {
        // A single Uri is sent as a one-item list with no passwords.
        context.startActivity(buildIntent(context, ListUtils.toSingletonList(documentUri), null, configuration));
    }

    /**
     * Shows a document from a data provider in the activity named by the configuration, or in
     * PSPDFActivity. The data provider must be {@link Parcelable}.
     */
    public static void showDocument(@NonNull Context context, @NonNull DataProvider dataProvider, @NonNull PSPDFActivityConfiguration configuration) {
        // No password is passed for a data provider started this way.
        context.startActivity(buildIntent(context, dataProvider, null, configuration));
    }

    /**
     * Builds the intent that shows documents, merged into one, in the activity named by the
     * configuration, or in PSPDFActivity.
     *
     * @param passwords Passwords by the index of their Uri, or null.
     */
    @NonNull
    public static Intent buildIntent(@NonNull Context context, @NonNull List<Uri> documentUris, @Nullable List<String> passwords,
                                     @NonNull PSPDFActivityConfiguration configuration) {
        final Intent intent = buildIntent(context, configuration);
        intent.putParcelableArrayListExtra(PSPDFActivityImpl.PARAM_DOCUMENT_PATHS, ListUtils.toArrayList(documentUris));
        // Passwords are matched to Uris by list index, so their order must follow documentUris.
        intent.putStringArrayListExtra(PSPDFActivityImpl.PARAM_PASSWORDS, ListUtils.toArrayList(passwords));
        return intent;
    }

    /**
     * Builds the intent that shows a document from a data provider in the activity named by the
     * configuration, or in PSPDFActivity.
     *
     * @throws IllegalArgumentException if the data provider is not {@link Parcelable}.
     */
    @NonNull
    public static Intent buildIntent(@NonNull Context context, @NonNull DataProvider dataProvider, @Nullable String password,
                                     @NonNull PSPDFActivityConfiguration configuration) {
        // Checked before anything is built, because the provider travels inside the intent as a
        // Parcelable extra.
        if (!(dataProvider instanceof Parcelable)) {
            throw new IllegalArgumentException("Only a Parcelable DataProvider can be passed to an activity.");
        }
        final Intent intent = buildIntent(context, configuration);
        intent.putExtra(PSPDFActivityImpl.PARAM_SOURCE, (Parcelable) dataProvider);
        // The single password goes into the same list extra as with Uris.
        intent.putStringArrayListExtra(PSPDFActivityImpl.PARAM_PASSWORDS, ListUtils.toSingletonList(password));
        return intent;
    }

    private static Intent buildIntent(@NonNull Context context, @NonNull PSPDFActivityConfiguration configuration) {
        Class<?> activityClass = PSPDFActivity.class;
        if (configuration.getActivityClass() != null) {
            try {
                // The name is resolved by reflection, so it must be a fully qualified class name.
                // A failure only logs a warning and keeps PSPDFActivity.
                activityClass = Class.forName(configuration.getActivityClass());
            } catch (ClassNotFoundException e) {
                PdfLog.logWarn("PSPDFKit", "Activity " + configuration.getActivityClass() + " not found, using PSPDFActivity.");
            }
        }
        final Intent intent = new Intent(context, activityClass);
        if (configuration.getActivityExtras() != null) {
            // Configured extras are added before the configuration extra, so a configured extra
            // under the same key cannot replace the configuration.
            intent.putExtras(configuration.getActivityExtras());
        }
        intent.putExtra(PSPDFActivityImpl.PARAM_CONFIGURATION, configuration);
        if (!(context instanceof Activity)) {
            // Starting an activity from outside an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate. The saved state is null on a fresh start and is passed on
        // unchanged.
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
        // Teardown calls impl before super, the reverse of the order used in onResume.
        impl.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // super saves the fragment state first, then impl adds its own entries to the same bundle.
        impl.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super is not called, so impl alone decides whether the menu is shown.
        return impl.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The default handling runs only if impl did not consume the item.
        return impl.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // impl gets the back press first, and the default back handling runs only if impl did not
        // consume it.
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
        // getActionBar is null when the theme has no framework action bar, and the toggle then
        // does nothing.
        final ActionBar actionBar = getActionBar();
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
        final String title = resolveTitle(configuration, document);
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * Returns the configured activity title, else the title of the document's metadata, or null.
     */
    @Nullable
    static String resolveTitle(@NonNull PSPDFActivityConfiguration configuration, @Nullable PSPDFDocument document) {
        // A configured title wins even when the document has one, including an empty configured
        // title.
        if (configuration.getActivityTitle() != null) {
            return configuration.getActivityTitle();
        }
        return document == null ? null : document.getMetadata().getTitle();
    }
}
