package com.daldanor.android;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.models.File;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.LibraryItem;
import com.daldanor.android.models.Product;
import com.daldanor.android.product.ProductActivity;
import com.daldanor.api.StoreApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the store API stand-in, one for the JVM (DaldanorService reads its
 * address once, when first used), the library as a signed-in user sees it, a bounded wait for the
 * app's background work and the network, and the device's DownloadManager played by the test.
 */
final class TestApp {
    /**
     * User tokens passed to user() and library(); their values are opaque here.
     */
    static final String ANN = "ann-3b7f0c9a2e61";
    static final String BEN = "ben-8a3d6c0e5f21";
    /** Ann's library, newest purchase first. */
    static final String[] ANNS = {"Harbour at Dusk", "Harbour Songs", "The Lighthouse Keeper", "A Field Guide to Garden Birds"};

    /**
     * Initialised when the class first loads, so the endpoint property is set before any test code
     * reaches DaldanorService.
     */
    static final StoreApi API = start();

    private TestApp() {
    }

    private static StoreApi start() {
        try {
            StoreApi api = StoreApi.start();
            System.setProperty("daldanor.endpoint", api.baseUrl());
            return api;
        } catch (IOException e) {
            // Turns a failed start into a failed class initialisation, so every test that uses
            // TestApp errors out instead of running against no server.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(String what, BooleanSupplier condition) {
        // 500 tries with a 20 ms pause gives the 10 s bound, plus the time spent running the
        // looper.
        for (int i = 0; i < 500; i++) {
            // The looper is run before each check, so callbacks already posted to the main thread
            // are seen.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            pause();
        }
        fail("Timed out waiting for " + what);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the requests in flight to the store and runs the callbacks they hand to the main
     * thread. Checked twice, for a request handed a moment ago to a waiting thread.
     */
    static void answered() {
        for (int i = 0; i < 2; i++) {
            // A thread named "Retrofit-" counts as idle only in TIMED_WAITING. Any other state
            // counts as a request still in flight.
            await("the requests in flight", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                    thread -> thread.getName().startsWith("Retrofit-") && thread.getState() != Thread.State.TIMED_WAITING));
            pause();
        }
        // Runs the callbacks the finished requests posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the requests in flight and the queued background tasks (AsyncTasks run one after
     * another), so that none of them writes into the next test's database.
     */
    static void settle() {
        // Checked a second time because a finished task can start a request, and a finished
        // request can queue a task.
        for (int i = 0; i < 2; i++) {
            answered();
            AtomicBoolean reached = new AtomicBoolean();
            // The marker runs behind every task already queued. Because SERIAL_EXECUTOR runs tasks
            // one at a time in order, reaching it means all earlier tasks have finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
            await("the queued tasks", reached::get);
        }
    }

    /** Onboarding is done; token "" is signed out. */
    static void user(String token) {
        // commit() writes synchronously, so the library screen reads the flag on its first start.
        RuntimeEnvironment.getApplication().getSharedPreferences("library.LibraryActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("on_boarded", true).commit();
        DaldanorApplication.getInstance().setUserToken(token);
    }

    /** Signed out, with the deep link added: the library opens instead of login. */
    static void deepLinked() {
        user("");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("deeplink_added", true).commit();
    }

    /** A product stored on the device, as a sync or a link leaves it. */
    static Product product(String name, String permalink, int year, int month, int day, boolean fromAccount) {
        // The month is Calendar's zero-based month, for example Calendar.MARCH. The purchase date
        // also serves as the created and updated dates, and fromUser is always true.
        Product product = new Product();
        product.setName(name);
        product.setCreatorName("Ida North");
        product.setUniquePermalink(permalink);
        product.setPurchasedAt(new GregorianCalendar(year, month, day).getTime());
        product.setCreatedAt(product.getPurchasedAt());
        product.setUpdatedAt(product.getPurchasedAt());
        product.setFromUser(true);
        product.setFromAccount(fromAccount);
        product.safeSave();
        return product;
    }

    /** The launcher's start of the library, for a user whose purchases then sync into these rows. */
    static LibraryActivity library(String token, String... rows) {
        user(token);
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, launcherIntent()).setup().get();
        // Waits until the names match exactly, in order. Passing no rows waits for an empty list.
        await("library rows " + Arrays.toString(rows), () -> rows(list(activity)).equals(Arrays.asList(rows)));
        return activity;
    }

    /** The names of the list's items, header and footer left out. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A header or footer added without data gives a null item, which is how those rows are
            // left out.
            if (item != null) names.add(name(item));
        }
        return names;
    }

    private static String name(Object item) {
        // Files show their display name and GRUpdate rows their name. Any other item is cast to
        // LibraryItem, so an unknown type throws ClassCastException.
        return item instanceof File ? ((File) item).getDisplayName()
                : item instanceof GRUpdate ? ((GRUpdate) item).getName() : ((LibraryItem) item).getName();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LibraryActivity.class);
    }

    static ListView list(Activity activity) {
        // Takes the first ListView found in a depth-first walk of the window.
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    /** Starts the next activity the app asked for, which must be of the given class. */
    static <T extends Activity> T next(Class<T> type) {
        // Each call takes the next started activity off Robolectric's queue, so two calls see two
        // different starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent the activity navigated up to. */
    static Intent up(Activity activity) {
        // Null if the activity never navigated up. The cast works only where ShadowUpNavigation is
        // installed through @Config.
        return ((ShadowUpNavigation) shadowOf(activity)).upIntent;
    }

    /** The row showing the named item, in a list laid out tall enough to show every row. */
    static View row(ListView list, String name) {
        // Without a layout the list has no child views. A 4000-pixel height makes a row view for
        // every item, so getChildAt finds rows that a screen-sized list would have left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Child views are indexed from the first visible position, not from the adapter's
            // position 0.
            if (item != null && name(item).equals(name)) return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        throw new AssertionError("No row " + name + " in " + rows(list));
    }

    static void click(ListView list, String name) {
        View row = row(list, name);
        // The position is taken from the view, so it counts any header rows.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs the click's posted work, such as starting the next activity.
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible TextViews, in view tree order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Subclasses of TextView, such as Button, count as text too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static View find(View view, Class<? extends View> type) {
        // Returns the first match in a depth-first, parent-first walk, or null if there is none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The product's screen, opened from Ann's synced library, once it has been refreshed from the store. */
    static ProductActivity open(String name) {
        click(list(library(ANN, ANNS)), name);
        ProductActivity product = next(ProductActivity.class);
        // Lets the product screen's refresh from the store arrive before the test reads the
        // screen.
        answered();
        return product;
    }

    static File file(String externalId) {
        return File.findByExternalId(externalId);
    }

    /** Taps the file's row and plays DownloadManager until the file is downloaded. */
    static void download(ProductActivity product, String name, String externalId) throws IOException {
        click(list(product), name);
        // Waits until the app has queued its DownloadManager request, so a download id exists to
        // finish.
        await("the download of " + name, () -> file(externalId).isDownloading());
        finishDownload(file(externalId).getDownloadId());
        assertTrue(file(externalId).isDownloaded());
    }

    static void finishDownload(long downloadId) throws IOException {
        finishDownload(downloadId, DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * Plays DownloadManager finishing a download: fetches the request's URL into its destination,
     * gives it the status and broadcasts the completion. As on a device, the receivers registered
     * at run time hear of it before the manifest's receiver.
     */
    static void finishDownload(long downloadId, int status) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
        // The request's destination URI gives the file path, and its parent directories may not
        // exist yet.
        Path destination = Paths.get(request.getDestination().getPath());
        Files.createDirectories(destination.getParent());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set only once the file is in place, so a receiver that sees success also
        // finds the file.
        request.setStatus(status);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
        // Copied into a new list so it can be sorted.
        List<BroadcastReceiver> receivers = new ArrayList<>(shadowOf((Application) context).getReceiversForIntent(done));
        // Booleans sort false before true, so instances of DownloadCompleteReceiver move to the
        // end of the list.
        receivers.sort(Comparator.comparing(receiver -> receiver instanceof DownloadCompleteReceiver));
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(context, done);
        }
        // Runs whatever the receivers posted to the main thread.
        ShadowLooper.idleMainLooper();
    }
}
