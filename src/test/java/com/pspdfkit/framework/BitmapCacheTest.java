/*
 * Exercises the bitmap cache's disk layer. Each test installs a fresh cache with a 4 MB disk size
 * as the global one, and clears and removes it afterwards. One test shows that a page written to
 * disk after a render is served again once memory is cleared. The other blocks the shared IO pool
 * with latches so that a page's disk write is still queued when the cache is cleared, and checks
 * that no file appears. Because the IO pool and the cache directory are shared, every latch is
 * released at the end and every test clears the cache.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.graphics.Bitmap;

import com.pspdfkit.TestPdf;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.utilities.ExecutorHolder;
import com.pspdfkit.framework.utilities.threading.ThreadPoolScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import rx.Observable;

import static com.pspdfkit.document.TestDocuments.darkPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The disk layer of the bitmap cache, as PSPDFFragment configures it before the first render. */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private BitmapCache cache;

    @Before
    public void configureDiskCache() {
        cache = new BitmapCache(context);
        // Sets the disk size before the cache is installed and before any render; the class
        // comment states that the fragment follows the same order.
        cache.diskCacheSize = 4 * 1024 * 1024;
        FrameworkGlobals.bitmapCache = cache;
    }

    @After
    public void dropCache() {
        // Runs even after a failed test, so disk files and the global cache do not carry over into
        // the next test.
        cache.clear();
        FrameworkGlobals.bitmapCache = null;
    }

    @Test
    public void servesPageFromDiskOnceMemoryIsCleared() throws IOException, InterruptedException {
        // Two documents under one UID: the second's page is blank, so text in its render comes from the cache.
        String uid = "disk-" + System.nanoTime();
        PSPDFDocument first = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("Disk").write(folder.newFile()), uid));
        PSPDFDocument second = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("").write(folder.newFile()), uid));

        // The render returns before the disk write, so the loop polls every 20 ms and fails after
        // 10 seconds if no file appears.
        first.renderPageToBitmap(context, 0, 306, 396);
        // The page is written to disk on an IO thread after the render returns.
        File directory = new File(context.getCacheDir(), "pspdfkit");
        for (long end = System.currentTimeMillis() + 10000; fileCount(directory) == 0; Thread.sleep(20)) {
            assertTrue("No page written to the disk cache.", System.currentTimeMillis() < end);
        }
        // Clears only what is held in memory; the page file on disk stays, so the next render can
        // only be served from disk.
        BitmapCache.clearAll();

        // The second document's page is blank, so dark pixels in the text window prove the bitmap
        // came from the disk file.
        assertTrue(darkPixels(second.renderPageToBitmap(context, 0, 306, 396), 30, 30, 160, 50) > 50);
        cache.clear();
        // `clear()` also removes the files on disk, not just the memory entries.
        assertEquals(0, fileCount(directory));
        first.close();
        second.close();
    }

    @Test
    public void aPageRenderedJustBeforeAClearIsNotWrittenToDisk() throws Exception {
        // Both IO threads wait, so the disk write of the page queues behind a task that waits too.
        ThreadPoolScheduler io = ExecutorHolder.ThreadPools.getIoExecutor();
        CountDownLatch started = new CountDownLatch(2), first = new CountDownLatch(1), second = new CountDownLatch(1),
                third = new CountDownLatch(1), done = new CountDownLatch(1);
        try {
            // Both tasks count down `started` and then block, so once `started.await()` returns,
            // every IO thread is busy.
            io.createScheduler(9).createWorker().schedule(() -> { started.countDown(); await(first); });
            io.createScheduler(9).createWorker().schedule(() -> { started.countDown(); await(second); });
            started.await();
            // Queued while all threads are busy; it blocks on `third` once a thread picks it up.
            io.createScheduler(2).createWorker().schedule(() -> await(third));
            Bitmap page = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            // Runs the page through the cache transformer under a fresh key; `toFuture`
            // subscribes, and the page's disk write is queued on the IO pool.
            Future<Bitmap> rendered = Observable.just(page)
                    .compose(cache.new CacheTransformer(Observable.just("cleared-" + System.nanoTime()), page)).toBlocking().toFuture();
            // Frees one thread, which then takes the queued task waiting on `third`; the disk
            // write stays behind it.
            first.countDown();
            assertEquals(page, rendered.get(10, TimeUnit.SECONDS));

            // The clear happens while the write is still queued, and the write must not create a
            // file once it runs.
            cache.clear();
            io.createScheduler(0).createWorker().schedule(done::countDown);
            third.countDown();
            // `done` comes from a task scheduled last, and the check relies on it running only
            // after the queued write.
            done.await(10, TimeUnit.SECONDS);
            assertEquals(0, context.getCacheDir().listFiles((directory, name) -> name.startsWith("pspdf_")).length);
        } finally {
            // Releasing every latch, even after a failure, keeps the shared IO threads from
            // staying blocked for later tests.
            first.countDown();
            second.countDown();
            third.countDown();
        }
    }

    /**
     * Lambdas run by the scheduler cannot throw the checked exception, so it is caught here and
     * the interrupt flag is set again rather than lost.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int fileCount(File directory) {
        // `listFiles` returns null when the directory does not exist yet, which counts as zero
        // files.
        File[] files = directory.listFiles();
        return files == null ? 0 : files.length;
    }
}
