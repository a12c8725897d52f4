/*
 * Drives a real document view inside a Robolectric host whose main looper is paused, so frames,
 * render callbacks and animation steps run only when a test advances them with the host's frames
 * and waitFor helpers. Each test builds a fresh host, waits until it has rendered, then posts
 * events or synthetic touches. It then checks page-change reports, page-view pooling, zoom tiles,
 * double-tap zoom targets and text selection callbacks. The host's pagesChanged list collects
 * every page-change report from the start, so tests clear it after the first show to see only
 * their own changes.
 */
package com.pspdfkit.framework.views.document;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Menu;
import android.view.MotionEvent;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.ZoomTile;
import com.pspdfkit.framework.views.utils.ZoomTileRenderAction;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.listeners.TextSelectionListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules and branches the jobs of the document view rest on, through DocumentView as PSPDFFragment joins it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w480dp-h400dp")
public class DocumentViewRulesTest {

    /**
     * A new folder per test, so each test writes its own files and none outlive it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File pdf;

    @Before
    public void writePdf() throws Exception {
        // Written again before every test, so no test sees a file or document state left by
        // another.
        pdf = DocumentViewHost.writePdf(folder.newFile("views.pdf"));
    }

    private DocumentViewHost host() throws Exception {
        // Every host built here uses a default configuration; tests that need another file or the
        // app-compat flag construct the host directly.
        return new DocumentViewHost(pdf, new PSPDFConfiguration.Builder("no key").build());
    }

    @Test
    public void showingANeighbourPageReportsOnlyThatPage() throws Exception {
        DocumentViewHost host = host().showRendered();
        // Cleared after the first show so the list holds only the pages this test's own navigation
        // reports.
        host.pagesChanged.clear();
        // As a thumbnail tap does.
        host.view.getEventBus().post(new Events.ShowPage(1));
        // Thirty frames let the move to page 1 finish before the current page is read.
        host.frames(30);
        assertEquals(1, host.view.getPage());
        host.view.getEventBus().post(new Events.ShowPage(0));
        host.frames(30);
        assertEquals(0, host.view.getPage());
        // Exactly two reports in order: each ShowPage yields one change, with no pages in between
        // and no repeats.
        assertEquals(Arrays.asList(1, 0), host.pagesChanged);
    }

    @Test
    public void aNewDocumentReplacesTheShownOne() throws Exception {
        DocumentViewHost host = host().showRendered();
        // A custom source set on the fragment is loaded and shown in the same view.
        PSPDFDocument six = TestDocuments.open(new TestPdf("1", "2", "3", "4", "5", "6").write(folder.newFile("six.pdf")));
        host.pagesChanged.clear();
        // Swaps the document inside the same view; host.document is kept so the test can switch
        // back later.
        host.show(six);
        host.waitFor("page 0 of the new document rendered", () -> host.rendered(0));
        // Loading the six-page document must report page 0 exactly once.
        assertEquals(Collections.singletonList(0), host.pagesChanged);
        // Jumps to the last page, index 5, so switching back must reset to page 0 and not keep 5.
        host.view.setPage(5);
        host.waitFor("page 5 rendered", () -> host.rendered(5));

        host.show(host.document);
        host.waitFor("page 0 rendered", () -> host.rendered(0));
        assertEquals(0, host.view.getPage());
        // 0 from loading the new document, 5 from setPage, 0 from switching back: every change is
        // reported, in order.
        assertEquals(Arrays.asList(0, 5, 0), host.pagesChanged);
        // The scroll must lie within half a view width of page 0's left edge, so switching
        // documents also resets the scroll position and does not leave it where page 5 was.
        assertEquals(host.view.getScrollX(), host.page(0).getLeft(), host.view.getWidth() / 2);
    }

    @Test
    public void recycledPageViewsAreResetAndAtMostFourArePooled() throws Exception {
        // Twelve pages leave room for jumps far enough apart that the shown page views change on
        // each jump.
        File twelve = new TestPdf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12").write(folder.newFile("twelve.pdf"));
        DocumentViewHost host = new DocumentViewHost(twelve, new PSPDFConfiguration.Builder("no key").build()).showRendered();
        // Jumps forward and back (6, then the last page 11, then 0, then 8), so page views leave
        // the screen and are recycled after each jump.
        for (int page : new int[]{6, 11, 0, 8}) {
            host.view.setPage(page);
            host.frames(5);
            assertNotNull(host.page(page));
            // The pool never grows past four, however many views the jumps have released.
            assertTrue(host.view.pageViewPool.views.size() <= 4);
            for (PDFInternalPageView pooled : host.view.pageViewPool.views) {
                // A pooled view must carry no page number and no overlay, so when it is reused it
                // cannot show a stale page.
                assertNull(pooled.getPageNumber());
                assertNull(pooled.overlay);
            }
        }
    }

    @Test
    public void aTileRenderedForAnotherZoomIsNotDrawn() throws Exception {
        DocumentViewHost host = host().showRendered();
        // The double tap zooms page 0 and gives it the zoom tile that the rest of the test tracks.
        host.doubleTap(host.onScreen(0, 300, 150));
        ZoomTile tile = host.page(0).getCurrentState().zoomTile;
        // Only once the tile holds a bitmap is there a shown bitmap to compare against after the
        // pinch.
        host.waitFor("zoom tile rendered", () -> tile.tileRendered.get());
        Bitmap shown = tile.tileBitmap;
        // Built before the pinch, so it stands for a render at the old zoom that arrives after the
        // zoom has changed.
        ZoomTileRenderAction lateRender = new ZoomTileRenderAction(tile, 0, 0);
        // Inside this block the test expects no new tile render to finish; it waits for the
        // re-render only after leaving it.
        synchronized (PdfMutex.get()) {
            host.pinch(200, 300);
            // The pinch must push the scale above 2.5, mark the tile unrendered and stop the old
            // bitmap from being drawn.
            assertTrue(tile.scale > 2.5f);
            assertFalse(tile.tileRendered.get());
            assertFalse(DocumentViewHost.draw(host.page(0)).bitmaps.contains(shown));
            // A render for 2.5 that arrives now is dropped.
            Bitmap late = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            lateRender.call(late);
            // Drains work the late render posted to the main looper, so the checks below see its
            // full effect.
            ShadowLooper.idleMainLooper();
            assertFalse(tile.tileRendered.get());
            assertNotSame(late, tile.tileBitmap);
        }
        // Once the mutex is released, a render at the new scale completes, and only that bitmap is
        // drawn.
        host.waitFor("zoom tile rendered again", () -> tile.tileRendered.get());
        assertTrue(DocumentViewHost.draw(host.page(0)).bitmaps.contains(tile.tileBitmap));
    }

    @Test
    public void aDoubleTapOnTextZoomsItsLineToTheScreenWidth() throws Exception {
        DocumentViewHost host = host().showRendered();
        // A page point the later assertions treat as lying on a text line; onScreen maps page
        // coordinates to view coordinates.
        PointF hello = host.onScreen(0, 95, 708);
        PDFInternalPageView page = host.page(0);
        // The hit test returns null until the page's text rects are available, so the test waits
        // for a non-null result.
        host.waitFor("text rects loaded", () -> page.getTextRectAt((int) hello.x - page.getLeft(), (int) hello.y - page.getTop()) != null);
        // The line's hit box is 4 px wider on each side than the line.
        RectF hitBox = page.getTextRectAt((int) hello.x - page.getLeft(), (int) hello.y - page.getTop());
        // The rect of the first 11 characters, which the test treats as the line the hit box
        // surrounds.
        RectF line = host.document.getPageTextRects(0, 0, 11).get(0);
        host.doubleTap(hello);
        host.frames(30);
        float zoom = host.zoom(0);
        // The zoom spreads the hit box across the whole view width; for example, a 480 px view and
        // a 240 px hit box give zoom 2.
        assertEquals(host.view.getWidth() / hitBox.width(), zoom, 0.01f);
        // The animation's whole-pixel steps may drift by a pixel or two at zoom 1.
        assertEquals(4 * zoom, host.onScreen(0, line.left, line.top).x, 2 * zoom);
        // By the same rule, the line's right end sits 4 * zoom in from the view's right edge.
        assertEquals(host.view.getWidth() - 4 * zoom, host.onScreen(0, line.right, line.top).x, 2 * zoom);
    }

    @Test
    public void draggingTheEndHandleExtendsTheSelection() throws Exception {
        DocumentViewHost host = host().showRendered();
        // Records each callback as text in order, so a single list comparison checks callback
        // kind, order and arguments together.
        final List<String> heard = new ArrayList<>();
        host.fragment.setTextSelectionListener(new TextSelectionListener() {
            @Override
            public boolean onTextSelectionStarted(PSPDFDocument document, int index, int length, int page) {
                heard.add("started " + index + " " + length);
                return true;
            }

            @Override
            public void onTextSelectionChanged(PSPDFDocument document, int index, int length, int page) {
                heard.add("changed " + index + " " + length);
            }

            @Override
            public void onTextSelectionEnded(int page) {
                heard.add("ended");
            }
        });
        // A long press on the word selects just that word, which the next assertion checks.
        host.longPress(host.onScreen(0, 95, 708));
        host.frames(5);
        assertEquals("Hello", host.fragment.getSelectedText());
        // The end handle hangs below the right end of the selection.
        RectF hello = host.document.getPageTextRects(0, 0, 5).get(0);
        PointF end = host.onScreen(0, hello.right, Math.min(hello.top, hello.bottom));
        // The drag starts 10 px below the right end of the selection, where the end handle is
        // grabbed.
        end.offset(0, 10);
        // A page point past the second word; only its x is used, so the drag stays level with the
        // handle.
        PointF world = host.onScreen(0, 188, 705);
        host.touch(MotionEvent.ACTION_DOWN, end.x, end.y);
        host.frame();
        // Moves only sideways, keeping the handle's starting y.
        host.touch(MotionEvent.ACTION_MOVE, world.x, end.y);
        host.frame();
        host.touch(MotionEvent.ACTION_UP, world.x, end.y);
        host.frames(30);
        assertEquals("Hello world", host.fragment.getSelectedText());
        // The start reports index 0 and length 5; the drag reports a single change to 11
        // characters, with no lengths in between.
        assertEquals(Arrays.asList("started 0 5", "changed 0 11"), heard);
        host.fragment.clearTextSelection();
        assertEquals("", host.fragment.getSelectedText());
        // Clearing the selection fires the ended callback as the third entry.
        assertEquals("ended", heard.get(2));
    }

    @Test
    public void anAppCompatViewerGetsTheSupportActionModeMenu() throws Exception {
        // The extra true builds the host as an app-compat activity, whose action-mode menu
        // actionMenu reads.
        DocumentViewHost host = new DocumentViewHost(pdf, new PSPDFConfiguration.Builder("no key").build(), true).showRendered();
        // The default listener opens the action mode whose menu is checked below.
        host.fragment.setTextSelectionListener(new DefaultTextSelectionListener(host.activity, host.fragment, Color.WHITE));
        host.longPress(host.onScreen(0, 95, 708));
        host.frames(5);
        Menu menu = host.actionMenu();
        assertNotNull(menu.findItem(R.id.pspdf__menu_copy));
        assertNotNull(menu.findItem(R.id.pspdf__menu_speak));
        host.fragment.clearTextSelection();
        host.frames(5);
        // Clearing the selection ends the action mode, so no menu is found afterwards.
        assertNull(host.actionMenu());
        assertEquals("", host.fragment.getSelectedText());
    }
}
