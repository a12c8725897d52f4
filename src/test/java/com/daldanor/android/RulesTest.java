/*
 * Checks small app rules one test at a time against Utils, the File model,
 * DownloadCompleteReceiver and ProductActivity, running under Robolectric with ShadowUpNavigation
 * installed. Each test builds its own data, mostly by storing products on the device through
 * TestApp, and drives the code directly rather than through screens where it can. The settle step
 * after each test drains store requests and queued background tasks, so state never carries over
 * between tests.
 */
package com.daldanor.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.daldanor.android.models.File;
import com.daldanor.android.models.Product;
import com.daldanor.android.product.ProductActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on: time and date display, file names, types and streaming, reading a
 * book's text, unzipping, the progress dialog and a product without files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class RulesTest {

    @After
    public void settle() {
        // Runs after every test, even a failed one, because the book and product tests start work
        // that would otherwise still be running when the next test begins.
        TestApp.settle();
    }

    @Test
    public void mediaTimesShowMinutesAndSecondsOrHoursFromOneHour() {
        // Milliseconds are dropped, not rounded: 999 shows 0:00. 125000 ms is 125 s, or 2 min 5 s,
        // so it shows "2:05" with the seconds padded. 3599999 is one millisecond short of an hour
        // and still shows minutes. From 3600000 the hour is added and minutes are padded as well.
        assertEquals("0:00", Utils.millisecondsToDisplayTime(999));
        assertEquals("2:05", Utils.millisecondsToDisplayTime(125000));
        assertEquals("59:59", Utils.millisecondsToDisplayTime(3599999));
        assertEquals("1:00:00", Utils.millisecondsToDisplayTime(3600000));
        assertEquals("1:02:05", Utils.millisecondsToDisplayTime(3725000));
    }

    @Test
    public void daysOfTheMonthTakeTheirEnglishSuffix() {
        // The two arrays are paired by index and must stay the same length. Days 11 to 13 take
        // "th" even though they end in 1, 2 and 3, while 21 to 23 and 31 go back to "st", "nd" and
        // "rd".
        String[] expected = {"1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "24th", "30th", "31st"};
        int[] days = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 24, 30, 31};
        for (int i = 0; i < days.length; i++) {
            assertEquals(expected[i], Utils.getDayOfMonthWithSuffix(days[i]));
        }
    }

    /**
     * Builds an unsaved File with only its name, type and streaming URL set. The tests vary null
     * and "" for the last two.
     */
    private static File file(String name, String type, String streamingUrl) {
        File file = new File();
        file.setName(name);
        file.setFiletype(type);
        file.setStreamingUrl(streamingUrl);
        return file;
    }

    @Test
    public void fileNamesTypesAndStreaming() {
        // Only the last extension is cut, so "Side A.live.mp3" keeps ".live". A name that starts
        // with its only dot, or has no dot, comes back whole.
        assertEquals("Side A.live", file("Side A.live.mp3", "mp3", "").getDisplayName());
        assertEquals(".hidden", file(".hidden", null, null).getDisplayName());
        assertEquals("Notes", file("Notes", null, null).getDisplayName());

        // The type string decides the media type: m4a, mp4 and epub map to their kinds, while
        // "PDF" and a null type both fall to OTHER.
        assertEquals(File.MediaType.MUSIC, file("a.m4a", "m4a", null).getMediaType());
        assertEquals(File.MediaType.VIDEO, file("a.mp4", "mp4", null).getMediaType());
        assertEquals(File.MediaType.EPUB, file("a.epub", "epub", null).getMediaType());
        assertEquals(File.MediaType.OTHER, file("a.PDF", "PDF", null).getMediaType());
        assertEquals(File.MediaType.OTHER, file("a", null, null).getMediaType());

        // An mp3 is streamable with no URL and a wav is not streamable with an empty one. A pdf
        // becomes streamable through its stream URL.
        assertTrue(file("a.mp3", "mp3", null).isStreamable());
        assertFalse(file("a.wav", "wav", "").isStreamable());
        File stream = file("a.pdf", "pdf", "http://127.0.0.1/api/mobile/url_redirects/stream/st-1/pf-1");
        assertTrue(stream.isStreamable());
        // The token is the path segment after "stream", here "st-1", not the final segment "pf-1".
        assertEquals("st-1", stream.getToken());
    }

    @Test
    public void textIsReadFromAFileUriWithEscapesOrIsEmpty() throws IOException {
        // The space and '#' in the name are escaped by Uri.fromFile, so textFromUri has to
        // unescape the path to find the file. The é checks that the bytes are read as UTF-8.
        java.io.File chapter = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Chapter One #1.html");
        Files.write(chapter.toPath(), "<p>Caf\u00e9</p>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<p>Caf\u00e9</p>", Utils.textFromUri(Uri.fromFile(chapter).toString()));
        // A file that does not exist yields an empty string, not an exception.
        assertEquals("", Utils.textFromUri(Uri.fromFile(new java.io.File(chapter.getParent(), "none.html")).toString()));
    }

    @Test
    public void unzippingABookSkipsEntriesThatReachOutsideIt() throws IOException {
        Product product = TestApp.product("Book", "bOok", 2015, Calendar.MARCH, 1, false);
        product.setUrlRedirectExternalId("rd-book");
        product.save();
        File book = file("Book.epub", "epub", "");
        book.setExternalId("pf-book");
        book.setOwner(product);
        // A download that succeeded.
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager only records the request and fetches nothing. The test
        // marks it successful itself and writes the file by hand below.
        long download = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/book.epub")));
        shadowOf(shadowOf(manager).getRequest(download)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        book.setDownloadId(download);
        book.safeSave();
        // Nothing has written to the download's location yet, so its directories are created
        // before the zip is written there.
        java.io.File epub = book.getIoFile();
        epub.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            zip.putNextEntry(new ZipEntry("OEBPS/chapter1.html"));
            zip.write("<p>One</p>".getBytes(StandardCharsets.UTF_8));
            // This entry climbs out of the book's directory into a sibling whose name begins with
            // the same "pf-book". It catches both a plain ".." escape and a check that compares
            // path strings by prefix.
            zip.putNextEntry(new ZipEntry("../pf-book2/evil.html"));
            zip.write("<p>Evil</p>".getBytes(StandardCharsets.UTF_8));
        }

        // The receiver is called directly with the completion intent instead of through a
        // broadcast, so only this receiver reacts.
        new DownloadCompleteReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        // The file is read back from the database, so the check sees what the receiver stored.
        assertTrue(File.findByExternalId("pf-book").isDownloaded());
        assertTrue(new java.io.File(epub.getParentFile(), "OEBPS/chapter1.html").isFile());
        // The escaping entry would have landed beside the book's directory, so it is looked for
        // from the grandparent.
        assertFalse(new java.io.File(epub.getParentFile().getParentFile(), "pf-book2/evil.html").exists());
    }

    @Test
    public void oneProgressDialogIsShownAtATime() {
        // setup() takes the activity through create, start and resume, so a dialog can be shown on
        // it.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showProgressDialog(first);
        ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A second call for the same activity keeps the dialog already showing instead of opening
        // another.
        Utils.showProgressDialog(first);
        assertSame(shown, ShadowDialog.getLatestDialog());

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // A call for another activity dismisses the earlier dialog and shows a new one.
        Utils.showProgressDialog(second);
        assertFalse(shown.isShowing());
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        // hideProgressDialog takes no activity, so it acts on the one dialog currently kept.
        Utils.hideProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aProductWithoutFilesSaysSo() {
        Product product = TestApp.product("Empty", "eMty", 2015, Calendar.MARCH, 1, false);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // The product's row id is passed to getUrlRedirectIntent, with a plain activity as the
        // context that starts it.
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class,
                ProductActivity.getUrlRedirectIntent(library, product.getId())).setup().get();
        assertEquals("This product has no files yet.", ((TextView) screen.findViewById(R.id.no_files_text)).getText().toString());
        // With no files, the control for keeping files offline is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.available_offline_holder).getVisibility());
    }
}
