/*
 * Robolectric tests for the EPUB reader started from a product's file list. reader downloads the
 * book and opens it. chapter reads the heading of the HTML last loaded into the WebView. touch
 * feeds a synthetic gesture and then lets the main looper run. The first test follows the reader
 * through tap, fling and link navigation and checks the ConsumptionEvent rows written along the
 * way. The second checks that Up, a missing file, a file that is not a zip archive and an unknown
 * id all leave the reader. The missing-file and non-zip cases also point Up back to the product.
 */
package com.daldanor.android;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.daldanor.android.models.ConsumptionEvent;
import com.daldanor.android.product.ProductActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.daldanor.android.TestApp.click;
import static com.daldanor.android.TestApp.download;
import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.next;
import static com.daldanor.android.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The EPUB reader opened from a product's file list on a downloaded, unzipped book: chapters by
 * tap, fling and in-book link, and the reading events it records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class EpubReaderTest {

    @After
    public void settle() {
        TestApp.settle();
    }

    /**
     * Opens the product, downloads its EPUB, taps its row and returns the next started activity as
     * the reader.
     */
    private static EPUBViewerActivity reader() throws IOException {
        ProductActivity product = open("The Lighthouse Keeper");
        download(product, "The Lighthouse Keeper", "pf-lighthouse-epub");
        click(list(product), "The Lighthouse Keeper");
        return next(EPUBViewerActivity.class);
    }

    private static String chapter(WebView view) {
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // Takes the text between the first h1 tags; the 4 skips the length of "<h1>".
        return html.substring(html.indexOf("<h1>") + 4, html.indexOf("</h1>"));
    }

    private static void touch(WebView view, float[] xs) {
        // All events share one down time and are spaced 20 ms apart at y 200. Example: four points
        // give DOWN at 0, MOVE at 20 and 40, and UP at 60 ms.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, xs[i], 200, 0));
        }
        // Lets posted and delayed work from the gesture run before the chapter is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void readsChaptersByTapFlingAndLinkAndRecordsTheReading() throws IOException {
        EPUBViewerActivity reader = reader();
        WebView view = (WebView) reader.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        // Points at the unzipped OEBPS folder under the product and file ids, so relative chapter
        // links resolve there.
        assertTrue(page.baseUrl, page.baseUrl.endsWith("/rd-lighthouse-2f9d03/pf-lighthouse-epub/OEBPS/"));
        assertEquals("Chapter 1: The Storm", chapter(view));
        // The reader's stylesheet goes into the chapter's head.
        assertTrue(page.data.contains("<style>" + Utils.textFromAssetFile("epub_viewer/style.css") + "</style></head>"));

        int width = Utils.getScreenWidth();
        // Two points at one x make a bare DOWN and UP, a tap 5 px from the right edge.
        touch(view, new float[] {width - 5, width - 5});
        assertTrue(chapter(view), chapter(view).startsWith("Chapter 2"));
        touch(view, new float[] {5, 5});
        assertEquals("Chapter 1: The Storm", chapter(view));
        // Moves 300 px left in 60 ms, about 5000 px per second, a fling toward the next chapter.
        touch(view, new float[] {width - 10, width - 110, width - 210, width - 310});
        assertTrue(chapter(view).startsWith("Chapter 2"));
        // The same fling to the right goes back a chapter.
        touch(view, new float[] {10, 110, 210, 310});
        assertEquals("Chapter 1: The Storm", chapter(view));

        // The link in chapter 1 opens chapter 3 and, once it has loaded, scrolls to the place it names.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.baseUrl + "chapter3.html#found");
        assertTrue(chapter(view).startsWith("Chapter 3"));
        // The finished URL has no fragment, yet the reader still scrolls to the anchor from the
        // link.
        shadowOf(view).getWebViewClient().onPageFinished(view, page.baseUrl + "chapter3.html");
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("document.getElementById('found')"));

        List<String> events = new ArrayList<>();
        for (ConsumptionEvent event : ConsumptionEvent.listAll(ConsumptionEvent.class)) {
            // Every event carries the product's redirect id.
            assertEquals("rd-lighthouse-2f9d03", event.getUrlRedirectId());
            events.add(event.getEventType() + " " + event.getEpubSectionId());
        }
        // Opening logs location ch01 and a read, and then each chapter change logs one location:
        // tap to 02, tap to 01, fling to 02, fling to 01, link to 03.
        assertEquals(Arrays.asList("location_read ch01", "read null", "location_read ch02", "location_read ch01",
                "location_read ch02", "location_read ch01", "location_read ch03"), events);
    }

    @Test
    public void upAndABookThatCannotBeOpenedGoBackToTheProduct() throws IOException {
        EPUBViewerActivity reader = reader();
        // The home item is Up.
        reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertUpToTheProduct(reader);

        // Built directly, so the reader can be restarted against the same file id after the file
        // is changed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPUBViewerActivity.class).putExtra("id", "pf-lighthouse-epub");
        // Deleting the downloaded book makes the reader finish during setup.
        TestApp.file("pf-lighthouse-epub").getIoFile().delete();
        EPUBViewerActivity unreadable = Robolectric.buildActivity(EPUBViewerActivity.class, intent).setup().get();
        assertTrue(unreadable.isFinishing());
        assertUpToTheProduct(unreadable);

        // A book file that is not a zip archive takes the same way.
        Files.write(TestApp.file("pf-lighthouse-epub").getIoFile().toPath(), "Not a book".getBytes());
        EPUBViewerActivity notAZip = Robolectric.buildActivity(EPUBViewerActivity.class, intent).setup().get();
        assertTrue(notAZip.isFinishing());
        assertUpToTheProduct(notAZip);

        // An id that names no file closes the reader.
        assertTrue(Robolectric.buildActivity(EPUBViewerActivity.class, intent.putExtra("id", "pf-gone")).setup().get().isFinishing());
    }

    private static void assertUpToTheProduct(EPUBViewerActivity reader) {
        // The product built from the Up intent must list the book's row, so the intent names the
        // right product.
        Intent up = TestApp.up(reader);
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, up).setup().get();
        assertEquals(Arrays.asList("The Lighthouse Keeper"), TestApp.rows(list(product)));
    }
}
