/*
 * Exercises the product screen as the library opens it: the file list and its header, the refresh
 * from the server, revoked purchases, downloads through the DownloadManager shadow, the offline
 * switch, subscriptions with their updates, and handing files to the PDF viewer or another app.
 * Tests often change stored rows before opening a screen so that the refresh has something to
 * restore, then wait with await for the background work. Downloads finish only when a test calls
 * TestApp.finishDownload with a download id.
 */
package com.daldanor.android;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.models.File;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.Subscription;
import com.daldanor.android.product.ProductActivity;
import com.pspdfkit.ui.PSPDFActivityImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import static com.daldanor.android.TestApp.ANNS;
import static com.daldanor.android.TestApp.ANN;
import static com.daldanor.android.TestApp.BEN;
import static com.daldanor.android.TestApp.await;
import static com.daldanor.android.TestApp.click;
import static com.daldanor.android.TestApp.download;
import static com.daldanor.android.TestApp.file;
import static com.daldanor.android.TestApp.library;
import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.next;
import static com.daldanor.android.TestApp.open;
import static com.daldanor.android.TestApp.row;
import static com.daldanor.android.TestApp.rows;
import static com.daldanor.android.TestApp.up;
import static com.daldanor.android.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A product's or subscription's screen as the library opens it: the file list with its header,
 * downloads, the offline switch, updates, and opening a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class ProductJobsTest {

    @After
    public void settle() {
        TestApp.settle();
    }

    @Test
    public void fileListShowsItsHeaderAndIsRefreshedFromTheServer() {
        LibraryActivity library = library(ANN, ANNS);
        // What the server changed since the library synced: the name, a file added and one removed.
        Product songs = Product.findByExternalId("rd-songs-61b5aa");
        songs.setName("Old Songs");
        songs.save();
        file("pf-songs-2").delete();
        File old = new File();
        old.setExternalId("pf-songs-old");
        old.setName("Old Take.wav");
        old.setFiletype("wav");
        old.setOwner(songs);
        old.safeSave();

        click(list(library), "Harbour Songs");
        final ProductActivity product = next(ProductActivity.class);
        // Seeing the removed track again shows the refresh finished, and the header now shows the
        // server's name instead of Old Songs.
        await("the refreshed list", () -> rows(list(product)).contains("02 Harbour Lights"));
        assertEquals(Arrays.asList("Harbour Songs", "The Quay Band"), texts(list(product)).subList(0, 2));
        // The file the server dropped is deleted in the background; the open list still shows it.
        await("the dropped file deleted", () -> file("pf-songs-old") == null);
        // This product gets the offline switch and no files/updates tabs, unlike the bird guide
        // with its updates.
        assertEquals(View.VISIBLE, product.findViewById(R.id.available_offline_holder).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.files_updates_buttons_holder).getVisibility());
    }

    @Test
    public void revokedPurchaseRemovesTheProductAndReturnsToTheLibrary() {
        // Stored from a link while the purchase was valid.
        Product storm = TestApp.product("Storm Season", "sTrm", 2015, Calendar.FEBRUARY, 1, false);
        // A purchase the server now refuses, so opening the screen triggers the check.
        storm.setUrlRedirectExternalId("rd-storm-b18e66");
        storm.save();
        click(list(library(BEN, "Storm Season", "Coastal Walks Monthly")), "Storm Season");
        ProductActivity product = next(ProductActivity.class);

        // The check runs in the background, and its toast is the only one in this test.
        await("the check", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("This purchase is no longer valid.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Product.count(Product.class, null, null));
        assertTrue(product.isFinishing());
        // With the product deleted, the screen finishes and up leads to the library.
        assertEquals(LibraryActivity.class.getName(), up(product).getComponent().getClassName());
    }

    @Test
    public void downloadAFileStopTheDownloadAndDownloadItAgain() throws IOException {
        ProductActivity product = open("A Field Guide to Garden Birds");
        ListView list = list(product);
        click(list, "A Field Guide to Garden Birds");
        // Tapping an undownloaded file enqueues it with the DownloadManager and stores the
        // download id on the file row.
        await("the download", () -> file("pf-birds-pdf").isDownloading());
        assertEquals(View.VISIBLE, row(list, "A Field Guide to Garden Birds").findViewById(R.id.loading_wheel).getVisibility());
        assertEquals("Downloading…", ((TextView) product.findViewById(R.id.available_offline_label)).getText().toString());

        // A tap on the wheel stops the download.
        long download = file("pf-birds-pdf").getDownloadId();
        row(list, "A Field Guide to Garden Birds").findViewById(R.id.loading_wheel).performClick();
        assertFalse(file("pf-birds-pdf").isDownloading());
        // Stopping removes the request from the DownloadManager itself, not just the flag on the
        // row.
        assertNull(shadowOf(downloadManager()).getRequest(download));

        download(product, "A Field Guide to Garden Birds", "pf-birds-pdf");
        View row = row(list, "A Field Guide to Garden Birds");
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_downloaded_indicator).getVisibility());
        // The wheel turns INVISIBLE rather than GONE, so the row keeps its space.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.loading_wheel).getVisibility());
        assertEquals("Available offline", ((TextView) product.findViewById(R.id.available_offline_label)).getText().toString());
    }

    /**
     * Robolectric's shadow of this service keeps enqueued requests by id.
     */
    private static DownloadManager downloadManager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void offlineSwitchDownloadsAllFilesAndDeletesThem() throws IOException {
        final ProductActivity product = open("Harbour Songs");
        final String[] ids = {"pf-songs-1", "pf-songs-2", "pf-songs-notes"};
        ((Switch) product.findViewById(R.id.offline_switch)).setChecked(true);
        await("three downloads", () -> Arrays.stream(ids).allMatch(id -> file(id).isDownloading()));
        assertTrue(Product.findByExternalId("rd-songs-61b5aa").isAvailableOffline());
        for (String id : ids) TestApp.finishDownload(file(id).getDownloadId());
        assertTrue(Arrays.stream(ids).allMatch(id -> file(id).isDownloaded()));

        ((Switch) product.findViewById(R.id.offline_switch)).setChecked(false);
        // Unchecking deletes the files in the background but keeps their rows, as the unchanged
        // list below shows.
        await("the files deleted", () -> Arrays.stream(ids).noneMatch(id -> file(id).getIoFile().exists()));
        assertFalse(Product.findByExternalId("rd-songs-61b5aa").isAvailableOffline());
        assertEquals(Arrays.asList("01 Morning Tide", "02 Harbour Lights", "Liner Notes"), rows(list(product)));
    }

    @Test
    public void downloadCompleteReceiverMarksTheFileAndUnzipsTheEpub() throws IOException {
        ProductActivity product = open("The Lighthouse Keeper");
        click(list(product), "The Lighthouse Keeper");
        await("the download", () -> file("pf-lighthouse-epub").isDownloading());
        // A screen of a product that is gone hears of it too.
        Robolectric.buildActivity(ProductActivity.class, new Intent(product, ProductActivity.class)
                .putExtra("id", 999L).putExtra("is_url_redirect", true)).setup();

        // A failed download, its file left behind, is not taken as done.
        TestApp.finishDownload(file("pf-lighthouse-epub").getDownloadId(), DownloadManager.STATUS_FAILED);
        assertFalse(file("pf-lighthouse-epub").isDownloaded());
        // A successful completion clears the download id, marks the file downloaded and unpacks
        // the epub into the file's directory.
        TestApp.finishDownload(file("pf-lighthouse-epub").getDownloadId());
        File book = file("pf-lighthouse-epub");
        assertNull(book.getDownloadId());
        assertTrue(book.isDownloaded());
        assertTrue(new java.io.File(book.getFileDirectoryFromRoot(), "OEBPS/chapter3.html").isFile());
    }

    @Test
    public void aSubscriptionListsItsUpdatesAndAnUpdateItsFiles() {
        LibraryActivity library = library(BEN, "Coastal Walks Monthly");
        // One update is deleted and the subscription renamed locally, so the refresh has both to
        // restore.
        GRUpdate.findByExternalId("up-walks-feb").delete();
        Subscription walks = Subscription.findByUniquePermalink("cWlk");
        walks.setName("Old Walks");
        walks.save();
        click(list(library), "Coastal Walks Monthly");
        // Built from the started intent instead of with next, so the controller is kept for the
        // recreate below.
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        final ProductActivity subscription = controller.get();
        // Refreshed from the server, the update deleted here is back, and the name.
        await("the updates", () -> rows(list(subscription)).equals(
                Arrays.asList("January: The Cliff Path", "February: The Estuary")));
        assertEquals(Arrays.asList("Coastal Walks Monthly", "Ida North"), texts(list(subscription)).subList(0, 2));

        // Tapping an update replaces the list with that update's files, and the header gains the
        // update's title, its date and the message button.
        click(list(subscription), "February: The Estuary");
        ListView files = list(subscription);
        assertEquals(Arrays.asList("The Estuary"), rows(files));
        assertEquals(Arrays.asList("Coastal Walks Monthly", "Ida North", "February: The Estuary", "February 20th 2015",
                "View message"), texts(files).subList(0, 5));

        // Up leads to the subscription's updates.
        subscription.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The up intent opens the subscription's update list again, showing two rows after the
        // refresh.
        ProductActivity updates = Robolectric.buildActivity(ProductActivity.class, up(subscription)).setup().get();
        await("the updates", () -> rows(list(updates)).size() == 2);
        // So does it once the screen is recreated, e.g. on rotation.
        ProductActivity recreated = controller.recreate().get();
        recreated.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(up(recreated).getBooleanExtra("is_subscription", false));
    }

    @Test
    public void anUpdatesMessageDialog() {
        click(list(library(BEN, "Coastal Walks Monthly")), "Coastal Walks Monthly");
        ProductActivity subscription = next(ProductActivity.class);
        click(list(subscription), "January: The Cliff Path");
        subscription.findViewById(R.id.view_message_button).performClick();
        // The dialog is shown only after the looper runs the posted work.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("January: The Cliff Path", shadowOf(dialog).getTitle().toString());
        // trim ignores whitespace around the message text.
        assertEquals("This month we walk the cliff path. Take the audio guide along.",
                shadowOf(dialog).getMessage().toString().trim());
    }

    @Test
    public void filesAndUpdatesTabs() {
        final ProductActivity product = open("A Field Guide to Garden Birds");
        // This product has updates, so both tabs show.
        assertEquals(View.VISIBLE, product.findViewById(R.id.files_updates_buttons_holder).getVisibility());

        product.findViewById(R.id.updates_button).performClick();
        ShadowLooper.idleMainLooper();
        // The updates tab lists the product's updates; tapping one lists its files while the tabs
        // stay visible.
        assertEquals(Arrays.asList("Spring: Nests"), rows(list(product)));
        click(list(product), "Spring: Nests");
        assertEquals(Arrays.asList("Nests"), rows(list(product)));
        assertEquals(View.VISIBLE, product.findViewById(R.id.files_updates_buttons_holder).getVisibility());

        product.findViewById(R.id.files_button).performClick();
        ShadowLooper.idleMainLooper();
        // The files tab returns to the product's own file.
        assertEquals(Arrays.asList("A Field Guide to Garden Birds"), rows(list(product)));
    }

    @Test
    public void aDownloadedPdfOpensTheViewerWhichMeetsTheLicenceCheck() throws IOException {
        ProductActivity product = open("A Field Guide to Garden Birds");
        download(product, "A Field Guide to Garden Birds", "pf-birds-pdf");
        click(list(product), "A Field Guide to Garden Birds");
        PDFViewerActivity viewer = next(PDFViewerActivity.class);
        // The viewer receives the downloaded file's URI as its only document path.
        assertEquals(Arrays.asList(file("pf-birds-pdf").getUri()),
                viewer.getIntent().getParcelableArrayListExtra(PSPDFActivityImpl.PARAM_DOCUMENT_PATHS));
        // The engine stand-in refuses every key, so the viewer finishes.
        assertTrue(viewer.isFinishing());
        // The viewer finishes without showing a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anotherFileTypeGoesToAnotherAppOrTheToast() throws IOException {
        ProductActivity product = open("Harbour Songs");
        download(product, "Liner Notes", "pf-songs-notes");
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which sends the screen to its fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(list(product), "Liner Notes");
        // The toast names the file's type.
        assertEquals("Please install an app that can view txt files.", ShadowToast.getTextOfLatestToast());

        // A resolver registered for exactly the view intent the screen builds, with the file's URI
        // and text/plain, lets the second tap start it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file("pf-songs-notes").getUri(), "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(product.getPackageManager()).addResolveInfoForIntent(view, viewer);
        click(list(product), "Liner Notes");
        Intent sent = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The sent data is a file URI of the downloaded file.
        assertEquals(Uri.fromFile(file("pf-songs-notes").getIoFile()), sent.getData());
    }
}
