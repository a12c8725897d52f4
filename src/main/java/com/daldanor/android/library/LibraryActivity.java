/*
 * Decides on each creation whether to show onboarding, the login screen or the library. It first
 * starts a consumption-event sync. It then reads an activity-private flag so first-time users go
 * to onboarding once. Otherwise it seeds a deep-link flag in the default preferences from whether
 * any products or subscriptions are stored. It redirects to login only when the user is not logged
 * in and that flag is unset; in every other case it hosts a LibraryFragment and may show an update
 * prompt. The options menu offers logout, which calls Utils.logOut and tells the hosted fragment
 * to reset itself.
 */
package com.daldanor.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.daldanor.android.ConsumptionEventIntentService;
import com.daldanor.android.DaldanorApplication;
import com.daldanor.android.LogInActivity;
import com.daldanor.android.OnBoardingActivity;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.Subscription;

public class LibraryActivity extends Activity {

    private LibraryFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        // The sync is requested before any routing, so it is started even when this activity
        // finishes straight away for onboarding or login.
        ConsumptionEventIntentService.startActionSync(this, 0);

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is scoped to this activity, so this flag lives in a different file from
        // the deep-link flags, which are read from the default preferences below.
        boolean onBoarded = preferences.getBoolean("on_boarded", false);
        if (!onBoarded) {
            Intent i = new Intent(this, OnBoardingActivity.class);
            startActivity(i);
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is written before onboarding has returned, so a user who leaves onboarding
            // early still arrives here next time rather than at onboarding again.
            editor.putBoolean("on_boarded", true);
            editor.apply();
            // In this branch the library is never set up; finishing removes it, leaving onboarding
            // as the only screen.
            finish();
        } else {

            preferences = PreferenceManager.getDefaultSharedPreferences(DaldanorApplication.getInstance());
            // Seeding runs a single time, because the check flag is set in the same edit. Later
            // launches keep whatever deeplink_added holds, including the false that the fragment
            // writes at logout.
            if(!preferences.getBoolean("deeplink_check_seeded", false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("deeplink_check_seeded", true);
                // If any product or subscription is stored locally, the deep link counts as
                // already added, which lets the user past the login check below.
                if (Product.count(Product.class, "id = ?", new String[]{"*"}) != 0 || Subscription.count(Subscription.class, "id = ?", new String[] {"*"}) != 0) {
                    editor.putBoolean("deeplink_added", true);
                }
                editor.apply();

            }

        // If the user isn't signed in and the deep link hasn't been set up, then sign in, otherwise go ahead and show
        // this activity
        if (!Utils.isLoggedIn() && !preferences.getBoolean("deeplink_added", false)) {
            Intent i = new Intent(this, LogInActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_library);
            // A fresh fragment is built even on recreation. It is swapped for the restored one
            // when the manager has one, so logout calls reach the fragment that is actually shown.
            fragment = new LibraryFragment();

            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            } else {
                // Use the fragment restored by the fragment manager
                LibraryFragment restored = (LibraryFragment) getFragmentManager().findFragmentById(R.id.container);
                if (restored != null) {
                    fragment = restored;
                }
            }

            // Callers set show_update_dialog to ask for this prompt. Its single neutral button
            // opens the app's store listing through a market URI.
            if (getIntent().getBooleanExtra("show_update_dialog", false)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.need_to_update_app_title);
                alertDialog.setMessage(getString(R.string.need_to_update_app_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.daldanor.android"));
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.library, menu);

        // Nothing in this method hides the logout item; it is only made visible, and only for
        // logged-in users.
        if(Utils.isLoggedIn()) {
            menu.findItem(R.id.action_logout).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        int id = item.getItemId();

        // Logout calls Utils.logOut, then lets the fragment reload its list, clear the deep-link
        // flag and show its add button, and finally hides this item.
        if (id == R.id.action_logout) {
            Utils.logOut();
            fragment.onLoggedOut();
            item.setVisible(false);
            retVal = true;
        } else {
            // Any other item gets the framework's default handling.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }


}
