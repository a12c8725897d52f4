/*
 * Drives the launcher activity under Robolectric through first launch, the update prompt, logging
 * in, password reset, logging out and the library list. Each test builds its activities itself and
 * follows the routing by checking which screen finishes and which screen `next` picks up
 * afterwards. State carries between screens through the stored user token, the default shared
 * preferences and the database rows created with the TestApp helpers. The `@After` hook calls
 * TestApp.settle after every test.
 */
package com.daldanor.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.library.LibraryItemListAdapter;
import com.daldanor.android.models.File;
import com.daldanor.android.models.Product;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static com.daldanor.android.TestApp.ANN;
import static com.daldanor.android.TestApp.ANNS;
import static com.daldanor.android.TestApp.BEN;
import static com.daldanor.android.TestApp.await;
import static com.daldanor.android.TestApp.library;
import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.next;
import static com.daldanor.android.TestApp.product;
import static com.daldanor.android.TestApp.texts;
import static com.daldanor.android.TestApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's screen: onboarding, the routing to login, logging in and out, and the library
 * list synced from the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class LibraryJobsTest {

    /**
     * Row texts expected for ANN's synced library, in list order. Each of the four rows gives two
     * texts, so eight strings go with the count of 4 that the login test waits for.
     */
    private static final String[] ANNS_PRODUCTS = {"Harbour at Dusk", "Ida North", "Harbour Songs", "The Quay Band",
            "The Lighthouse Keeper", "Ida North", "A Field Guide to Garden Birds", "Ida North"};

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void settle() {
        TestApp.settle();
    }

    @Test
    public void firstLaunchShowsOnboardingWhoseButtonLeadsToLogin() {
        // setup() runs create, start and resume. On a first launch the library finishes at once
        // instead of staying on its list.
        LibraryActivity launched = Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get();
        assertTrue(launched.isFinishing());
        // The screen that the finished library started is onboarding.
        OnBoardingActivity onBoarding = next(OnBoardingActivity.class);
        assertEquals("Get started", texts(onBoarding.findViewById(R.id.get_started_button)).get(0));

        // The click is handled synchronously, so isFinishing can be checked straight away without
        // idling the looper.
        onBoarding.findViewById(R.id.get_started_button).performClick();
        assertTrue(onBoarding.isFinishing());
        // Onboarding shows once; signed out and with nothing stored, the library sends the user to login.
        assertTrue(next(LibraryActivity.class).isFinishing());
        next(LogInActivity.class);
    }

    @Test
    public void updatePromptShowsWhenTheLibraryIsAskedTo() {
        // A signed-in user keeps the launcher on the library, where the prompt can show instead of
        // a route to login.
        user(ANN);
        // The extra alone triggers the prompt; a signed-in launch without it shows the list.
        Intent intent = TestApp.launcherIntent().putExtra(IntentExtraKey.SHOW_UPDATE_DIALOG, true);
        Robolectric.buildActivity(LibraryActivity.class, intent).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // The neutral button is the prompt's action. The view intent it starts is read only after
        // the main looper has run the pending work.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the oldest queued start, which is the first activity
        // launched after the click.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.daldanor.android", store.getDataString());
    }

    /**
     * Starts the launcher so that it routes to login, then fills the two fields without
     * submitting. Each test then picks the button to press.
     */
    private LogInActivity logInScreen(String email, String password) {
        user("");
        Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup();
        LogInActivity logIn = next(LogInActivity.class);
        ((EditText) logIn.findViewById(R.id.email)).setText(email);
        ((EditText) logIn.findViewById(R.id.password)).setText(password);
        return logIn;
    }

    @Test
    public void logInWithTheRightPasswordOpensTheSyncedLibrary() {
        // The address has spaces on both ends, yet login succeeds.
        LogInActivity logIn = logInScreen(" ann@example.com ", "tide-pool-42");
        logIn.findViewById(R.id.log_in_button).performClick();
        // Login finishes in the background, so the test waits for the stored token instead of
        // asserting right after the click.
        await("the token", () -> Utils.isLoggedIn());
        assertEquals(ANN, DaldanorApplication.getInstance().getUserToken());
        assertTrue(logIn.isFinishing());

        final LibraryActivity library = next(LibraryActivity.class);
        // The list fills only after the sync. Four rows yield the eight texts of ANNS_PRODUCTS.
        await("the synced rows", () -> list(library).getCount() == 4);
        assertEquals(Arrays.asList(ANNS_PRODUCTS), texts(list(library)));
        // While a user is signed in, the add button stays hidden; logOutFromTheMenu shows it
        // returning once signed out.
        assertEquals(View.GONE, library.findViewById(R.id.add_product_button).getVisibility());
    }

    @Test
    public void logInWithAWrongPasswordShowsTheError() {
        final LogInActivity logIn = logInScreen("ann@example.com", "tide-pool-41");
        logIn.findViewById(R.id.log_in_button).performClick();
        // A failed login is reported only as a toast. No token is stored and the screen stays
        // open.
        await("the error", () -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.isLoggedIn());
        assertFalse(logIn.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        LogInActivity logIn = logInScreen("", "");
        logIn.findViewById(R.id.forgot_password_button).performClick();
        // With the email empty, the check is local: the field gets an error and no toast is
        // counted, as the later wait for a count of 1 confirms.
        assertEquals("Please enter your email address.", ((EditText) logIn.findViewById(R.id.email)).getError().toString());

        ((EditText) logIn.findViewById(R.id.email)).setText("ben@example.com");
        logIn.findViewById(R.id.forgot_password_button).performClick();
        // Toast counts add up across the test, so each answer is awaited by its running count: 1
        // for the first address, 2 for the second.
        await("the answer", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("We sent instructions for resetting your password to ben@example.com.",
                ShadowToast.getTextOfLatestToast());

        ((EditText) logIn.findViewById(R.id.email)).setText("nobody@example.com");
        logIn.findViewById(R.id.forgot_password_button).performClick();
        await("the answer", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("We couldn't find an account with that email address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutFromTheMenu() {
        // The options menu is created by hand on a RoboMenu so that its items can be looked up and
        // selected directly.
        LibraryActivity library = library(ANN, ANNS);
        Menu menu = new RoboMenu(library);
        library.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_logout).isVisible());

        // Selecting logout changes this same menu object in place, hiding the logout item, and
        // makes the add button visible.
        library.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertFalse(Utils.isLoggedIn());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertEquals(View.VISIBLE, library.findViewById(R.id.add_product_button).getVisibility());
        // While signed out, the add button leads to login.
        library.findViewById(R.id.add_product_button).performClick();
        next(LogInActivity.class);
        // The next start while signed out goes to login, though the products are still stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(library).getBoolean("deeplink_added", true));
        assertTrue(Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get().isFinishing());
        next(LogInActivity.class);
    }

    @Test
    public void listsProductsAndSubscriptionsNewestFirst() {
        // The gift is stored locally with a later date than the subscription and keeps its place
        // at the top after BEN's library syncs.
        product("Postcards from the Coast", "pCst", 2015, Calendar.MARCH, 8, false);
        LibraryActivity library = library(BEN, "Postcards from the Coast", "Coastal Walks Monthly");
        // The gift of 8 March lists above the subscription of 15 January.
        assertEquals(Arrays.asList("Postcards from the Coast", "Ida North", "Coastal Walks Monthly", "Ida North"),
                texts(list(library)));
        // With rows present, the empty state is hidden.
        assertEquals(View.GONE, library.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void placeholdersShowOnlyWhenSignedOut() {
        product("Girl Talk Placeholder", "CxyL", 2014, Calendar.JUNE, 1, false);
        // Signed out, a user whose deep link was added goes to the library, not to login.
        TestApp.deepLinked();
        // While signed out, only the locally stored placeholder is listed.
        LibraryActivity signedOut = Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get();
        assertEquals(Arrays.asList("Girl Talk Placeholder", "Girl Talk"), texts(list(signedOut)));

        // Once signed in, the placeholder is no longer listed and the rows are exactly ANN's
        // synced products.
        assertEquals(Arrays.asList(ANNS_PRODUCTS), texts(list(library(ANN, ANNS))));
    }

    @Test
    public void emptyStateWhenThereAreNone() {
        TestApp.deepLinked();
        // Deep-linked but with nothing stored, the library stays open on the empty state and shows
        // the add button with it.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get();
        assertEquals(0, list(library).getCount());
        assertEquals(View.VISIBLE, library.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.VISIBLE, library.findViewById(R.id.add_product_button).getVisibility());

        // An item added to a new, empty list shows once.
        LibraryItemListAdapter adapter = new LibraryItemListAdapter(library, R.layout.product_cover_image, new ArrayList<>());
        adapter.add(product("Storm Season", "sTrm", 2015, Calendar.FEBRUARY, 1, false));
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void aProductTheServerNoLongerListsIsRemoved() throws IOException {
        // Synced while the purchase was valid, and its file downloaded; the store has since revoked it.
        Product storm = product("Storm Season", "sTrm", 2015, Calendar.FEBRUARY, 1, true);
        // The product is saved again after the redirect id is set, so the id is stored with it.
        storm.setUrlRedirectExternalId("rd-storm");
        storm.save();
        File book = new File();
        book.setExternalId("pf-storm");
        book.setName("Storm Season.pdf");
        book.setOwner(storm);
        book.safeSave();
        java.io.File directory = new java.io.File(book.getFileDirectoryFromRoot());
        // Both the directory and an empty file are created, giving the removal something to
        // delete. mkdirs returns false if the directory already exists, so a leftover directory
        // fails this check.
        assertTrue(directory.mkdirs() && book.getIoFile().createNewFile());

        // BEN's sync lists only the subscription, so the stored gift row is already gone when the
        // library is back.
        library(BEN, "Coastal Walks Monthly");
        assertEquals(0, Product.count(Product.class, null, null));
        // The file deletion runs in the background. Settling here, before the @After hook, lets
        // the directory check see its result.
        TestApp.settle();
        assertFalse(directory.exists());
    }
}
