/*
 * End-to-end tests of the document view's jobs, each run through a fresh DocumentViewHost. The
 * document is a three-page letter-size PDF written before every test, and its page 0 carries a
 * link to page 2. With the looper paused, time moves only through the host's frames, so every test
 * shows the document, drives frames, touches or events, and then inspects the page views, the
 * listener's records and what RecordingCanvas captured. Holding the engine's PdfMutex on the main
 * thread freezes background renders, which lets a test observe a placeholder before the rendered
 * bitmap arrives. Page coordinates are PDF points on a 612 by 792 page, mapped to the screen with
 * onScreen.
 */
package com.pspdfkit.framework.views.document;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.text.TextSearch;
import com.pspdfkit.framework.views.document.DocumentViewHost.RecordingCanvas;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.PagePlaceholderDrawable;
import com.pspdfkit.framework.views.utils.ThumbnailDrawable;
import com.pspdfkit.framework.views.utils.ZoomTile;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.ui.PSPDFThumbnailBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the document view, each through DocumentView as PSPDFFragment joins it. The screen is wider than a
 * letter page, so fitting to the screen and fitting to the width differ.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w480dp-h400dp")
public class DocumentViewJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written anew before each test by writePdf.
     */
    private File pdf;

    @Before
    public void writePdf() throws Exception {
        pdf = DocumentViewHost.writePdf(folder.newFile("views.pdf"));
    }

    /**
     * Builds a host for one combination of scroll mode, direction and fit mode.
     */
    private DocumentViewHost host(PageScrollMode mode, PageScrollDirection direction, PageFitMode fit) throws Exception {
        return new DocumentViewHost(pdf, new PSPDFConfiguration.Builder("no key")
                .scrollMode(mode).scrollDirection(direction).fitMode(fit).build());
    }

    /** The default configuration: per page, horizontal, fit to screen. */
    private DocumentViewHost host() throws Exception {
        return new DocumentViewHost(pdf, new PSPDFConfiguration.Builder("no key").build());
    }

    /** Dark pixels where "Hello" stands on page 0, in the page bitmap the page view draws. */
    private static int helloPixels(PDFInternalPageView page) {
        // The first bitmap the page view draws is the page bitmap.
        Bitmap bitmap = DocumentViewHost.draw(page).bitmaps.get(0);
        // Pixels per point across the 612-point width. "Hello" spans x 72 to 126 and y 700 to 718
        // in points, and rows are flipped through the 792-point height. At a scale of 1, the box
        // is therefore columns 72 to 126 and rows 74 to 92.
        float scale = bitmap.getWidth() / 612f;
        return TestDocuments.darkPixels(bitmap, (int) (72 * scale), (int) ((792 - 718) * scale),
                (int) (126 * scale), (int) ((792 - 700) * scale));
    }

    @Test
    public void pagesShowInEveryLayout() throws Exception {
        // Every combination of mode, direction and fit gets its own host.
        for (PageScrollMode mode : PageScrollMode.values()) {
            for (PageScrollDirection direction : PageScrollDirection.values()) {
                for (PageFitMode fit : PageFitMode.values()) {
                    String layout = mode + " " + direction + " " + fit;
                    DocumentViewHost host = host(mode, direction, fit).showRendered();
                    int width = host.view.getWidth(), height = host.view.getHeight();
                    PDFInternalPageView first = host.page(0), second = host.page(1);
                    if (fit == PageFitMode.FIT_TO_WIDTH) {
                        // Fit to width fills the view's width exactly, whatever the height.
                        assertEquals(layout, width, first.getWidth());
                    } else {
                        // Fit to screen keeps the page inside the view while it touches the view's
                        // width or height, within a pixel.
                        assertTrue(layout, first.getWidth() <= width && first.getHeight() <= height);
                        assertTrue(layout, first.getWidth() >= width - 1 || first.getHeight() >= height - 1);
                    }
                    // Per page, each page has a slot of the viewport's size; continuous pages follow each other.
                    // Gaps are 30 px.
                    boolean horizontal = direction == PageScrollDirection.HORIZONTAL;
                    // For example, per page and horizontal, page 1 starts one view width plus 30
                    // px to the right of page 0. Continuous and vertical, it starts one page
                    // height plus 30 px below it.
                    int step = mode == PageScrollMode.PER_PAGE ? (horizontal ? width : height)
                            : (horizontal ? first.getWidth() : first.getHeight());
                    if (horizontal) {
                        assertEquals(layout, first.getLeft() + step + 30, second.getLeft(), 1);
                    } else {
                        assertEquals(layout, first.getTop() + step + 30, second.getTop(), 1);
                    }
                    // Holds in every layout: the rendered page shows the text.
                    assertTrue(layout, helloPixels(first) > 0);
                }
            }
        }
    }

    @Test
    public void aPlaceholderShowsWhileThePageRenders() throws Exception {
        DocumentViewHost host = host();
        // The engine's lock holds every render back.
        synchronized (PdfMutex.get()) {
            // The main thread already owns the lock, so its own frames run while renders on other
            // threads wait.
            host.show().frames(5);
            RecordingCanvas placeholder = DocumentViewHost.draw(host.page(0));
            assertTrue(placeholder.bitmaps.isEmpty());
            // One white fill and the loading string, with no page bitmap yet.
            assertEquals(Collections.singletonList(Color.WHITE), placeholder.fills);
            assertEquals(Collections.singletonList(host.activity.getString(R.string.pspdf__page_loading)), placeholder.texts);
        }
        // Outside the lock, renders can proceed.
        host.waitFor("page 0 rendered", () -> host.rendered(0));
        // The loading text is gone once the bitmap is drawn.
        assertTrue(DocumentViewHost.draw(host.page(0)).texts.isEmpty());
        assertTrue(helloPixels(host.page(0)) > 0);
    }

    @Test
    public void swipeAndFlingTurnThePageAndTheListenerHearsIt() throws Exception {
        DocumentViewHost host = host().showRendered();
        PointF middle = new PointF(host.view.getWidth() / 2f, host.view.getHeight() / 2f);
        host.pagesChanged.clear();
        // A quick 200 px pull to the left, lifted at once, flings to the next page.
        host.drag(middle, -200, 0, true);
        host.frames(30);
        assertEquals(1, host.view.getPage());
        // The listener hears each page change exactly once.
        assertEquals(Collections.singletonList(1), host.pagesChanged);

        // A slow drag to the right over 60% of the width, held before lifting, turns the page back
        // without any fling velocity.
        host.drag(middle, host.view.getWidth() * 0.6f, 0, false);
        host.frames(30);
        assertEquals(0, host.view.getPage());
        assertEquals(Arrays.asList(1, 0), host.pagesChanged);
    }

    @Test
    public void aDiagonalDragOrFlingMovesVerticalPagesThatFitAcross() throws Exception {
        // On the default wide, short screen, vertical continuous pages are narrower than the view.
        diagonalDragAndFlingMoveThePages(PageScrollDirection.VERTICAL);
    }

    @Test
    @Config(qualifiers = "w300dp-h700dp")
    public void aDiagonalDragOrFlingMovesHorizontalPagesThatFitInHeight() throws Exception {
        diagonalDragAndFlingMoveThePages(PageScrollDirection.HORIZONTAL);
    }

    /** Continuous pages that fit across their row on this screen follow a diagonal drag, then a fling, along the row. */
    private void diagonalDragAndFlingMoveThePages(PageScrollDirection direction) throws Exception {
        DocumentViewHost host = host(PageScrollMode.CONTINUOUS, direction, PageFitMode.FIT_TO_SCREEN).showRendered();
        boolean horizontal = direction == PageScrollDirection.HORIZONTAL;
        PointF middle = new PointF(host.view.getWidth() / 2f, host.view.getHeight() / 2f);
        float dragged = 0;
        for (boolean fling : new boolean[]{false, true}) {
            // The page's PDF origin shows how far the pages moved.
            PointF before = host.onScreen(0, 0, 0);
            // 100 px along the row's axis, against the reading direction, and 60 px across it.
            host.drag(middle, horizontal ? -100 : 60, horizontal ? 60 : -100, fling);
            host.frames(60);
            PointF after = host.onScreen(0, 0, 0);
            float moved = horizontal ? before.x - after.x : before.y - after.y;
            // The drag must carry the pages more than 90 of its 100 px. The fling, lifted while
            // moving, must go more than 10 px further than the drag did.
            assertTrue(direction + (fling ? " fling" : " drag") + " moved " + moved, fling ? moved > dragged + 10 : moved > 90);
            // Keeps the drag's distance for the fling's comparison.
            dragged = moved;
        }
    }

    @Test
    public void doubleTapZoomsTo2_5AndBackTo1() throws Exception {
        DocumentViewHost host = host().showRendered();
        int left = host.page(0).getLeft();
        // Double-tapping a point of page 0 zooms to exactly 2.5; a second double tap at the same
        // page point restores 1.
        host.doubleTap(host.onScreen(0, 300, 150));
        host.frames(30);
        assertEquals(2.5f, host.zoom(0), 0f);
        host.doubleTap(host.onScreen(0, 300, 150));
        host.frames(30);
        assertEquals(1f, host.zoom(0), 0f);
        // Back where it was fitted, after the animation's whole-pixel steps.
        assertEquals(left, host.page(0).getLeft(), 2);
    }

    @Test
    public void pinchZoomsInAndOut() throws Exception {
        DocumentViewHost host = host().showRendered();
        // The scale detector starts past a span of 27 mm (170 px here).
        host.pinch(180, 450);
        host.frames(30);
        float zoomedIn = host.zoom(0);
        assertTrue("zoom " + zoomedIn, zoomedIn > 1.5f);
        host.pinch(450, 300);
        host.frames(30);
        // Narrowing from 450 to 300 lowers the zoom by more than a fifth while keeping it above 1.
        assertTrue("zoom " + host.zoom(0), host.zoom(0) > 1f && host.zoom(0) < zoomedIn * 0.8f);
        // Below 1 the page springs back to 1 when the fingers lift.
        host.pinch(450, 180);
        host.frames(30);
        // Narrowing from 450 to 180 would end below 1, so the zoom returns to exactly 1.
        assertEquals(1f, host.zoom(0), 0f);
    }

    @Test
    public void aboveZoom1_1ASharpTileIsRenderedAndDrawn() throws Exception {
        DocumentViewHost host = host().showRendered();
        // Zooms near the text line of page 0, so the tile includes ink.
        host.doubleTap(host.onScreen(0, 400, 708));
        ZoomTile tile = host.page(0).getCurrentState().zoomTile;
        // The tile is captured right after the double tap, and frames run until its tileRendered
        // flag is set.
        host.waitFor("zoom tile rendered", () -> tile.tileRendered.get());
        assertEquals(2.5f, tile.scale, 0f);
        // The tile is twice the visible part of the page, at the zoomed scale, and shows the text.
        assertEquals(2 * tile.visibleRect.width(), tile.tileBitmap.getWidth());
        assertTrue(TestDocuments.darkPixels(tile.tileBitmap, 0, 0, tile.tileBitmap.getWidth(), tile.tileBitmap.getHeight()) > 0);
        // The page view draws the tile's own bitmap.
        assertTrue(DocumentViewHost.draw(host.page(0)).bitmaps.contains(tile.tileBitmap));
    }

    @Test
    public void aTapOnALinkGoesToItsPageAndATapElsewhereIsADocumentClick() throws Exception {
        DocumentViewHost host = host().showRendered();
        // The links load apart from the page bitmap, on the render pool.
        Field annotations = PDFInternalPageView.class.getDeclaredField("annotations");
        annotations.setAccessible(true);
        host.waitFor("links loaded", () -> annotations.get(host.page(0)) != null);
        host.pagesChanged.clear();
        // Taps the centre of LINK, point (172, 325) on page 0.
        host.tap(host.onScreen(0, DocumentViewHost.LINK.centerX(), DocumentViewHost.LINK.centerY()));
        host.frames(30);
        assertEquals(2, host.view.getPage());
        assertEquals(Collections.singletonList(2), host.pagesChanged);
        // A tap that lands on the link counts as no document click.
        assertEquals(0, host.documentClicks);

        // Beside the page, which is narrower than the screen.
        host.tap(new PointF(5, host.view.getHeight() / 2f));
        host.frames(30);
        assertEquals(1, host.documentClicks);
    }

    @Test
    public void aLongPressSelectsTextTheFragmentReturnsWithTheCopyAndSpeakMenu() throws Exception {
        DocumentViewHost host = host().showRendered();
        // Installed before the long press, so the selection the press starts reaches it.
        host.fragment.setTextSelectionListener(new DefaultTextSelectionListener(host.activity, host.fragment, Color.WHITE));
        // Point (95, 708) lies inside "Hello", which spans x 72 to 126 and y 700 to 718.
        host.longPress(host.onScreen(0, 95, 708));
        host.frames(5);
        assertEquals("Hello", host.fragment.getSelectedText());
        Menu menu = host.actionMenu();
        assertNotNull(menu.findItem(R.id.pspdf__menu_speak));

        // performIdentifierAction returns true when the item's action runs.
        assertTrue(menu.performIdentifierAction(R.id.pspdf__menu_copy, 0));
        host.frames(5);
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying ends the selection and closes the action mode.
        assertEquals("", host.fragment.getSelectedText());
        assertNull(host.actionMenu());
    }

    @Test
    public void searchResultsAreDrawnAsHighlightsOnTheirPage() throws Exception {
        DocumentViewHost host = host().showRendered();
        host.waitFor("page 1 rendered", () -> host.rendered(1));
        // Only page 0 contains "world".
        List<SearchResult> results = TextSearch.search(host.activity, host.document, "world", 20).toList().toBlocking().single();
        assertEquals(1, results.size());
        // A distinctive colour set on the result, so the recorded rect colour shows the highlight
        // uses the result's fillColor.
        int highlight = 0x80FFEB3B;
        results.get(0).fillColor = highlight;
        host.fragment.getEventBus().post(new Events.NewSearchResults(results));
        host.frames(5);

        RecordingCanvas first = DocumentViewHost.draw(host.page(0));
        // Exactly one rectangle is drawn on page 0, in that colour.
        assertEquals(Collections.singletonList(highlight), first.rectColors);
        // Around "world", which follows "Hello " on the line at (72, 700).
        RectF drawn = first.rects.get(0);
        // Two corners inside the word, in PDF points, moved into page view coordinates because
        // draw records relative to the page view.
        PointF wordStart = host.onScreen(0, 140, 702);
        PointF wordEnd = host.onScreen(0, 185, 712);
        wordStart.offset(-host.page(0).getLeft(), -host.page(0).getTop());
        wordEnd.offset(-host.page(0).getLeft(), -host.page(0).getTop());
        // Higher on the page means a smaller y on screen, so these two corners span the word's
        // box.
        assertTrue(drawn.toString(), drawn.contains(wordStart.x, wordEnd.y) && drawn.contains(wordEnd.x, wordStart.y));
        // Page 1 has no match and draws no highlight.
        assertTrue(DocumentViewHost.draw(host.page(1)).rects.isEmpty());
    }

    @Test
    public void thumbnailsShowThePlaceholderThenTheRenderedPage() throws Exception {
        DocumentViewHost host = host();
        // The bar is added at the bottom of the content, so it gets a size and lays out its
        // thumbnails.
        PSPDFThumbnailBar bar = new PSPDFThumbnailBar(host.activity);
        ((FrameLayout) host.activity.findViewById(android.R.id.content)).addView(bar,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ImageView thumbnail;
        synchronized (PdfMutex.get()) {
            // Binding the document while renders are held back leaves the first thumbnail showing
            // its placeholder.
            bar.setDocument(host.document, new PSPDFConfiguration.Builder("no key").build(), host.view.getEventBus());
            host.frames(5);
            thumbnail = (ImageView) bar.getChildAt(0);
            PagePlaceholderDrawable placeholder = (PagePlaceholderDrawable) thumbnail.getDrawable();
            // The placeholder keeps the page's 612 by 792 aspect ratio, about 0.77.
            assertEquals(612f / 792f, (float) placeholder.getIntrinsicWidth() / placeholder.getIntrinsicHeight(), 0.01f);
            // The placeholder paints a single white rectangle.
            assertEquals(Collections.singletonList(Color.WHITE), DocumentViewHost.draw(thumbnail).rectColors);
        }
        // Outside the lock, the drawable is replaced by a ThumbnailDrawable once the render is
        // done.
        host.waitFor("thumbnail rendered", () -> thumbnail.getDrawable() instanceof ThumbnailDrawable);
        host.frames(30);
        RecordingCanvas drawn = DocumentViewHost.draw(thumbnail);
        assertEquals(1, drawn.bitmaps.size());
        // One bitmap is drawn, and no placeholder rectangle.
        assertTrue(drawn.rects.isEmpty());
        // The rendered page: "Hello world" in grey at the top left of the white page.
        Bitmap page = drawn.bitmaps.get(0);
        // Scaled by height here. Rows 74 to 92 and columns 72 to 190, in points, cover "Hello
        // world".
        float scale = page.getHeight() / 792f;
        int inked = 0;
        for (int y = (int) ((792 - 718) * scale); y < (792 - 700) * scale; y++) {
            for (int x = (int) (72 * scale); x < 190 * scale; x++) {
                // Any pixel that is not pure white counts as ink.
                if (page.getPixel(x, y) != Color.WHITE) inked++;
            }
        }
        assertTrue(inked > 0);
    }
}
