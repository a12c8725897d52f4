/*
 * Checks the rules the viewer rests on rather than single features. These are the intent that
 * showDocument builds, bars, selection and search under an AppCompat host, views a configuration
 * turns off, and back presses and touches that close the outline or the inline search. Most tests
 * start the activity through the Viewer helpers; the launcher test instead takes the intent
 * Robolectric recorded and builds CompatHost from it. CompatHost keeps the last support action
 * mode, so a text selection can be asserted and its copy item run. PDFs go into a per-test
 * temporary folder.
 */
package com.pspdfkit.ui;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the viewer's jobs rest on: the launcher and the AppCompat host, views turned off, back handling, closing
 * the inline search and the thumbnail bar's drag mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {

    /** The AppCompat viewer as an app subclasses it, keeping the support action mode of a text selection. */
    public static class CompatHost extends PSPDFAppCompatActivity {
        /**
         * Null until a support action mode starts, such as the one from the long press in the
         * launcher test; it holds only the latest one.
         */
        ActionMode actionMode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme must be set before super.onCreate, because AppCompat throws when
            // its decor is built under a theme that is not an AppCompat one.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSupportActionModeStarted(ActionMode mode) {
            // The base handling runs first; the mode is only recorded afterwards.
            super.onSupportActionModeStarted(mode);
            actionMode = mode;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherStartsTheConfiguredAppCompatHostAtTheConfiguredPage() throws IOException {
        File pdf = new TestPdf("Hello world", "two", "three").write(folder.newFile());
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        // An arbitrary extra passed along with the activity class; the test checks that it arrives
        // on the intent unchanged.
        extras.putString("shelf", "fiction");

        // The launch comes from the Application context, not from an activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK; page(1) asks for the second page by zero-based index.
        PSPDFActivity.showDocument(app, Uri.fromFile(pdf), Viewer.config().activity(CompatHost.class, extras).page(1).build());

        // Robolectric records the intent instead of launching it, so the intent can be checked and
        // then used to build the host.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CompatHost.class.getName(), intent.getComponent().getClassName());
        // A bit test, since other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("fiction", intent.getStringExtra("shelf"));
        // The document travels as a list holding one Uri under PARAM_DOCUMENT_PATHS.
        assertEquals(Collections.singletonList(Uri.fromFile(pdf)), intent.getParcelableArrayListExtra(PSPDFActivityImpl.PARAM_DOCUMENT_PATHS));

        // setup runs create, start, postCreate, resume and visible, so the host is resumed from
        // the real launcher intent.
        CompatHost host = Robolectric.buildActivity(CompatHost.class, intent).setup().get();
        PSPDFFragment fragment = Viewer.fragment(host);
        Viewer.load(fragment, pdf);
        Viewer.settle(host);
        Viewer.awaitPage(fragment, 1);
        assertEquals(1, fragment.getPage());
        assertEquals("Test document", host.getTitle().toString());

        // A tap hides the support action bar; a long press selects through the support action mode.
        float[] word = Viewer.onPage(fragment, 1, TestPdf.TEXT_X + 4, TestPdf.TEXT_Y + 4);
        // The point is a few units inside the text of page index 1, so the long press below lands
        // on the word two.
        Viewer.tap(fragment.documentView, word[0], word[1]);
        assertFalse(host.getSupportActionBar().isShowing());
        long down = SystemClock.uptimeMillis();
        // The down and up share one down time, with 1000 ms of main-looper time between them,
        // which is longer than the platform's long-press timeout.
        Viewer.touch(fragment.documentView, MotionEvent.ACTION_DOWN, down, word[0], word[1]);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Viewer.touch(fragment.documentView, MotionEvent.ACTION_UP, down, word[0], word[1]);
        assertNotNull(host.actionMode);
        // Copy is run through the action mode's own menu, and the clipboard must then hold the
        // pressed word.
        assertTrue(host.actionMode.getMenu().performIdentifierAction(R.id.pspdf__menu_copy, 0));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The inline search goes into the support action bar.
        shadowOf(host).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(host);
        // The inline search view itself becomes the support action bar's custom view.
        assertSame(Viewer.views(host).getSearchViewInline(), host.getSupportActionBar().getCustomView());
    }

    @Test
    public void viewsTurnedOffAreHiddenAndTheViewerWorksWithoutThem() throws IOException {
        File pdf = new TestPdf("one", "two").outline("Two", 1).write(folder.newFile());
        // Every optional view and feature is turned off at once, so the checks below show the
        // viewer still works without any of them.
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().hideThumbnailBar().hidePageNumberOverlay()
                .hideThumbnailGrid().disableOutline().disableSearch().build());
        PSPDFFragment fragment = Viewer.show(activity, pdf);
        PSPDFViews views = Viewer.views(activity);

        // Views that are turned off are not handed out: the getters return null, while the layout
        // slots stay in place but GONE.
        assertNull(views.getThumbnailBarView());
        assertNull(views.getPageNumberOverlayView());
        assertNull(views.getThumbnailGridView());
        assertNull(views.getOutlineView());
        assertEquals(View.GONE, activity.findViewById(R.id.pspdf__activity_thumbnail_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pspdf__activity_page_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pspdf__activity_thumbnail_grid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pspdf__activity_outline_view).getVisibility());
        // The search view of the configured type is still handed out; the menu offers nothing.
        assertNotNull(views.getSearchViewInline());
        assertEquals(0, Viewer.menu(activity).size());

        float[] middle = Viewer.onPage(fragment, 0, 306, 396);
        // A tap still hides the action bar without the thumbnail bar or the overlay.
        Viewer.tap(fragment.documentView, middle[0], middle[1]);
        assertFalse(activity.getActionBar().isShowing());
        fragment.setPage(1);
        Viewer.settle(activity);
        assertEquals(1, fragment.getPage());
        // With nothing open, back is not consumed and is left to the activity.
        assertFalse(activity.impl.onBackPressed());
    }

    @Test
    public void backClosesTheOpenOutlineOrSearchBeforeTheActivityHandlesIt() throws IOException {
        File pdf = new TestPdf("one", "two").outline("Two", 1).write(folder.newFile());
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        Viewer.show(activity, pdf);
        PSPDFViews views = Viewer.views(activity);

        // Opening the outline from the menu; the settle lets it become displayed before the check.
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_outline);
        Viewer.settle(activity);
        assertTrue(views.getOutlineView().isDisplayed());
        // true means back was used up by closing the outline.
        assertTrue(activity.impl.onBackPressed());
        assertFalse(views.getOutlineView().isDisplayed());

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        assertTrue(views.getSearchViewInline().isDisplayed());
        // While the inline search is open the menu is emptied; closing it brings back all three
        // items.
        assertEquals(0, Viewer.menu(activity).size());
        assertTrue(activity.impl.onBackPressed());
        assertFalse(views.getSearchViewInline().isDisplayed());
        assertEquals(3, Viewer.menu(activity).size());

        // With everything closed, back falls through to the activity.
        assertFalse(activity.impl.onBackPressed());
    }

    @Test
    public void inlineSearchClosedByATouchBelowItGivesTheMenuBack() throws IOException {
        File pdf = new TestPdf("one", "two").outline("Two", 1).write(folder.newFile());
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        Viewer.show(activity, pdf);
        PSPDFSearchViewInline search = Viewer.views(activity).getSearchViewInline();
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        assertEquals(0, Viewer.menu(activity).size());

        // The press starts inside the view at x 1, y 10 and ends 50 px below its bottom edge, so
        // the search must close on such a gesture, not only on a tap outside it.
        long down = SystemClock.uptimeMillis();
        // Pressed beside the field, released below the view.
        Viewer.touch(search, MotionEvent.ACTION_DOWN, down, 1, 10);
        Viewer.touch(search, MotionEvent.ACTION_UP, down, 1, search.getBottom() + 50);
        Viewer.settle(activity);

        assertFalse(search.isDisplayed());
        // Closing by touch restores the same three menu items as closing with back.
        assertEquals(3, Viewer.menu(activity).size());
    }

    @Test
    public void dragOntoAnyPartOfAThumbnailShowsItsPage() throws IOException {
        File pdf = new TestPdf("one", "two", "three").write(folder.newFile());
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        PSPDFFragment fragment = Viewer.show(activity, pdf);
        PSPDFThumbnailBar bar = Viewer.views(activity).getThumbnailBarView();
        // Every touch uses the same y, at half the bar's height.
        float y = bar.getHeight() / 2f;

        for (int page = 0; page < 3; page++) {
            View thumbnail = bar.getChildAt(page);
            // Each drag starts on a thumbnail other than its target: the last one for page 0 and
            // the first one for the others.
            float start = bar.getChildAt(page == 0 ? 2 : 0).getLeft() + 2;
            // Each target is reached near both edges, one pixel in from the left and two from the
            // right, so its whole width must map to its page.
            for (float x : new float[]{thumbnail.getLeft() + 1, thumbnail.getRight() - 2}) {
                long down = SystemClock.uptimeMillis();
                // Down, one move and up share the same down time, forming a single drag gesture.
                Viewer.touch(bar, MotionEvent.ACTION_DOWN, down, start, y);
                Viewer.touch(bar, MotionEvent.ACTION_MOVE, down, x, y);
                Viewer.touch(bar, MotionEvent.ACTION_UP, down, x, y);
                Viewer.settle(activity);
                // The message names the x that failed, since each page is checked at two points.
                assertEquals("drag to x=" + x, page, fragment.getPage());
            }
        }
    }
}
