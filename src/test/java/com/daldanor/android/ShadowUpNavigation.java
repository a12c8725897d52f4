/*
 * Replaces navigateUpTo for every activity in a test class that installs this shadow. TestApp.up
 * reads the intent it keeps.
 */
package com.daldanor.android;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the system's Up navigation, which Robolectric leaves out: the activity finishes, as it
 * does on a device, and the intent it navigated up to is kept for the test to start.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {
    /**
     * Null until navigateUpTo is called, after which it holds the latest intent.
     */
    Intent upIntent;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        this.upIntent = upIntent;
        realActivity.finish();
        // Under the Activity contract, false reports that the up activity was not reached, since
        // nothing is started here.
        return false;
    }
}
