/*
 * Drives the viewer activity under Robolectric. Each test writes its PDFs into a per-test
 * temporary folder, starts the activity through Viewer.start with a configuration from
 * Viewer.config, and then loads, shows, settles or taps through the Viewer helpers before
 * asserting on the fragment, menu, title and bar views. The order of steps inside a test matters,
 * because menus, titles and visibilities are read only after the step that should have changed
 * them. Before Viewer.show, for example, the menu items are still disabled. The tests share no
 * state except the TemporaryFolder rule, which JUnit sets up again for every test.
 */
package com.pspdfkit.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pspdfkit.PSPDFKit;
import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.events.Events;
import com.pspdfkit.exceptions.PSPDFInvalidLicenseException;
import com.pspdfkit.exceptions.PSPDFInvalidPasswordException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The viewer activity as the launcher starts it: licence check, layout, menu and title, load errors, the password
 * prompt, the bars and the page number overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files written in
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * newFile() with no name picks a fresh unique file, so several calls in one test give separate
     * files; the result is whatever TestPdf.write returns for that file.
     */
    private File pdf(TestPdf pdf) throws IOException {
        return pdf.write(folder.newFile());
    }

    @Test
    public void licenceCheckRefusesTheKeyAndTheActivityFinishes() throws IOException {
        File pdf = pdf(new TestPdf("one"));
        // The licence check is expected to refuse during start without throwing out of it, so an
        // activity is still returned and can be inspected.
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());

        // Finishing is the visible outcome of the refusal; the assertions below show that nothing
        // was initialized or loaded either.
        assertTrue(activity.isFinishing());
        assertFalse(PSPDFKit.isInitialized());
        // A direct initialize with an arbitrary key string throws the licence exception instead of
        // quietly initializing, so the refusal is not limited to the start path.
        assertThrows(PSPDFInvalidLicenseException.class, () -> PSPDFKit.initialize(activity, "any key"));
        // The fragment's load skipped: the throbber spins over an empty document view.
        PSPDFFragment fragment = Viewer.fragment(activity);
        assertNull(fragment.getDocument());
        assertEquals(View.VISIBLE, fragment.throbber.getVisibility());
        // No children means no page views were ever created behind the throbber.
        assertEquals(0, fragment.documentView.getChildCount());
        // The open methods refuse as well.
        TestSubscriber<PSPDFDocument> subscriber = new TestSubscriber<>();
        // The null arguments fill the two trailing parameters. The refusal must arrive as an
        // onError event, because an exception thrown from openDocumentAsync itself would end the
        // test before these assertions.
        PSPDFKit.openDocumentAsync(activity, Uri.fromFile(pdf), null, null).subscribe(subscriber);
        // Exactly one error event is expected, since an Rx stream ends after onError.
        assertEquals(1, subscriber.getOnErrorEvents().size());
        assertTrue(subscriber.getOnErrorEvents().get(0) instanceof PSPDFInvalidLicenseException);
    }

    @Test
    public void buildsLayoutFragmentAndMenuAndSetsTheTitle() throws IOException {
        // This document has an outline entry, so the outline item has something to enable; the
        // plain document further down has none, for contrast.
        File withOutline = pdf(new TestPdf("one", "two").outline("Two", 1));
        PSPDFActivity activity = Viewer.start(withOutline, Viewer.config().build());
        PSPDFFragment fragment = Viewer.fragment(activity);
        // The fragment must be registered under the tag PSPDFKit.Fragment; a lookup by any other
        // tag returns null and fails assertSame.
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentByTag("PSPDFKit.Fragment"));
        // The fragment's root view must sit directly in the activity's fragment container, not
        // deeper in the layout.
        assertSame(activity.findViewById(R.id.pspdf__activity_fragment_container), fragment.getView().getParent());
        // Until a document is loaded, the items are there but disabled.
        Menu menu = Viewer.menu(activity);
        assertFalse(menu.findItem(R.id.pspdf__menu_option_outline).isEnabled());
        assertFalse(menu.findItem(R.id.pspdf__menu_option_search).isEnabled());
        assertFalse(menu.findItem(R.id.pspdf__menu_option_thumbnail_grid).isEnabled());

        // Showing the document is what enables the items, so the menu is fetched again afterwards
        // instead of reusing the earlier reference.
        Viewer.show(activity, withOutline);
        menu = Viewer.menu(activity);
        assertEquals("Outline", menu.findItem(R.id.pspdf__menu_option_outline).getTitle().toString());
        assertTrue(menu.findItem(R.id.pspdf__menu_option_outline).isEnabled());
        assertTrue(menu.findItem(R.id.pspdf__menu_option_search).isEnabled());
        assertTrue(menu.findItem(R.id.pspdf__menu_option_thumbnail_grid).isEnabled());
        // With no title in the configuration, the activity takes its title from the loaded
        // document.
        assertEquals("Test document", activity.getTitle().toString());

        // A document without an outline disables the item; a configured title wins over the document's.
        File plain = pdf(new TestPdf("one"));
        // A second, independent activity in the same test, this time with a configured title.
        PSPDFActivity titled = Viewer.start(plain, Viewer.config().title("Configured").build());
        Viewer.show(titled, plain);
        Menu titledMenu = Viewer.menu(titled);
        assertFalse(titledMenu.findItem(R.id.pspdf__menu_option_outline).isEnabled());
        // The outline item is not removed; it stays in the menu, disabled and relabelled No
        // outline, so the lookup by id still finds it.
        assertEquals("No outline", titledMenu.findItem(R.id.pspdf__menu_option_outline).getTitle().toString());
        assertTrue(titledMenu.findItem(R.id.pspdf__menu_option_search).isEnabled());
        // Configured survives the show, whereas the first activity's title was replaced by the
        // document's.
        assertEquals("Configured", titled.getTitle().toString());
    }

    @Test
    public void loadFailureShowsTheError() throws IOException {
        // A named file holding text that is not a PDF, so the load fails on its content rather
        // than on a missing file.
        File broken = folder.newFile("broken.pdf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // getBytes with a charset name declares UnsupportedEncodingException, an IOException,
            // which the method's throws clause covers.
            out.write("not a PDF".getBytes("UTF-8"));
        }
        PSPDFActivity activity = Viewer.start(broken, Viewer.config().build());
        PSPDFFragment fragment = Viewer.fragment(activity);

        Viewer.load(fragment, broken);

        // Any load error passes this check; its type is not tested here, unlike in the password
        // test.
        assertNotNull(fragment.loadError);
        assertEquals(View.VISIBLE, fragment.errorCross.getVisibility());
        // The throbber is INVISIBLE while the password field is GONE, so only the field gives up
        // its layout space; the assertions pin these exact values.
        assertEquals(View.INVISIBLE, fragment.throbber.getVisibility());
        assertEquals(View.GONE, fragment.passwordField.getVisibility());
        // After a failed load the thumbnail bar stays hidden and search stays disabled, as they
        // were before any document loaded.
        assertEquals(View.INVISIBLE, Viewer.views(activity).getThumbnailBarView().getVisibility());
        assertFalse(Viewer.menu(activity).findItem(R.id.pspdf__menu_option_search).isEnabled());
    }

    @Test
    public void wrongPasswordShowsThePasswordFieldAndTheRightOneOpens() throws IOException {
        File locked = pdf(new TestPdf("secret page").password("open sesame"));
        PSPDFActivity activity = Viewer.start(locked, Viewer.config().build());
        PSPDFFragment fragment = Viewer.fragment(activity);

        Viewer.load(fragment, locked);
        // Without a password the load must fail with the password exception specifically, not with
        // a generic error.
        assertTrue(fragment.loadError instanceof PSPDFInvalidPasswordException);
        assertEquals(View.VISIBLE, fragment.passwordField.getVisibility());
        // Here the document view is INVISIBLE and the error cross is GONE, which keeps the
        // password case apart from the broken-file case above.
        assertEquals(View.INVISIBLE, fragment.documentView.getVisibility());
        assertEquals(View.GONE, fragment.errorCross.getVisibility());

        // A wrong password: the field stays and shakes.
        fragment.passwordField.setText("guess");
        // The guess is submitted through the editor's done action, as the keyboard would send it,
        // and the next load then runs with it.
        fragment.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Viewer.load(fragment, locked);
        assertEquals(View.VISIBLE, fragment.passwordField.getVisibility());
        // A non-null animation on the field is how the shake is detected; the kind of animation is
        // not checked.
        assertNotNull(fragment.passwordField.getAnimation());

        fragment.passwordField.setText("open sesame");
        fragment.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The right password gets a settle after the load, a step the wrong one did not need,
        // before the page count and title are read.
        Viewer.load(fragment, locked);
        Viewer.settle(activity);
        assertEquals(View.GONE, fragment.passwordField.getVisibility());
        assertEquals(View.VISIBLE, fragment.documentView.getVisibility());
        // One page, matching the single page written into the locked document.
        assertEquals(1, fragment.documentView.getPageCount());
        assertEquals("Test document", activity.getTitle().toString());
    }

    @Test
    public void fragmentWithoutItsViewKeepsItsDocumentAndTheNextPage() throws IOException {
        File pdf = pdf(new TestPdf("one", "two", "three"));
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        // Viewer.show returns the fragment that holds the shown document.
        PSPDFFragment fragment = Viewer.show(activity, pdf);
        FragmentManager manager = activity.getSupportFragmentManager();

        // Detached as on the back stack: a late load leaves the gone views alone, a page waits for the next view
        // and goes into the saved state.
        manager.beginTransaction().detach(fragment).commit();
        // commit only schedules the detach; executePendingTransactions runs it now, otherwise
        // viewCreated would still read true.
        manager.executePendingTransactions();
        assertFalse(fragment.viewCreated);
        // Pages are zero-based: 2 is the third of the three pages, as the overlay test's
        // ShowPage(2) showing 3 of 3 confirms.
        fragment.setPage(2);
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        // The page set while no view exists is the one saved, even though nothing has displayed it
        // yet.
        assertEquals(2, state.getInt("PSPDFKit.DisplayedPage"));
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();
        // The pending page is applied only once the view exists again, so the test waits for it
        // before reading getPage.
        Viewer.awaitPage(fragment, 2);
        assertEquals(2, fragment.getPage());

        // A new source closes the shown document and lets go of it.
        fragment.setCustomPdfSource(new TestDocuments.BytesProvider(pdf, "other"));
        // The document is dropped at once, before any load from the new source.
        assertNull(fragment.getDocument());
    }

    @Test
    public void tapTogglesTheBars() throws IOException {
        File pdf = pdf(new TestPdf("one", "two"));
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        PSPDFFragment fragment = Viewer.show(activity, pdf);
        PSPDFThumbnailBar bar = Viewer.views(activity).getThumbnailBarView();
        View overlay = Viewer.views(activity).getPageNumberOverlayView();
        // The returned pair is used as the x and y of the taps below.
        float[] middle = Viewer.onPage(fragment, 0, 306, 396);

        // The first tap hides the bars: the action bar hides, and the thumbnail bar moves down by
        // exactly its own height.
        Viewer.tap(fragment.documentView, middle[0], middle[1]);
        assertFalse(activity.getActionBar().isShowing());
        // With a height of zero the translation check below would pass trivially, so a real height
        // is required first.
        assertTrue(bar.getHeight() > 0);
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5f);
        // The page number overlay moves down by the bar's height as well, so the two stay
        // together.
        assertEquals(bar.getHeight(), overlay.getTranslationY(), 0.5f);

        // A second tap at the same point reverses the first, bringing both translations back to 0
        // within the half-pixel tolerance.
        Viewer.tap(fragment.documentView, middle[0], middle[1]);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(0, bar.getTranslationY(), 0.5f);
        assertEquals(0, overlay.getTranslationY(), 0.5f);

        // A document set while the activity is shown: its view's call to hide the bars (as on a drag) is heard.
        File other = pdf(new TestPdf("three", "four"));
        // The document is replaced through impl while the activity runs, so the new document's
        // event bus has to be listened to as well.
        activity.impl.setDocument(Collections.singletonList(Uri.fromFile(other)), null, null);
        Viewer.settle(activity);
        // HIDE is posted on the event bus of the fragment now showing the new document, as its
        // document view would post it.
        Viewer.show(activity, other).getEventBus().post(new Events.ToggleSystemBars(Events.ToggleSystemBars.HIDE));
        Viewer.settle(activity);
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void pageNumberOverlayShowsPageOfCount() throws IOException {
        File pdf = pdf(new TestPdf("one", "two", "three"));
        PSPDFActivity activity = Viewer.start(pdf, Viewer.config().build());
        PSPDFFragment fragment = Viewer.show(activity, pdf);
        TextView overlay = Viewer.views(activity).getPageNumberOverlayView();
        // The overlay counts from one: index 0 of 3 pages reads 1 of 3.
        assertEquals("1 of 3", overlay.getText().toString());

        // ShowPage(2) is index 2, shown as 3 of 3; the text changes at once, before any settle.
        fragment.getEventBus().post(new Events.ShowPage(2));
        assertEquals("3 of 3", overlay.getText().toString());
        // It fades out again.
        Viewer.settle(activity);
        assertEquals(2, fragment.getPage());
        // After settling, the page has stayed at index 2 and the overlay has faded to alpha 0,
        // within 0.01.
        assertEquals(0f, overlay.getAlpha(), 0.01f);
    }
}
