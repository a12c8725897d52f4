package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.TestPdf;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.framework.bitmaps.BitmapCache;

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
        cache.diskCacheSize = 4 * 1024 * 1024;
        FrameworkGlobals.bitmapCache = cache;
    }

    @After
    public void dropCache() {
        cache.clear();
        FrameworkGlobals.bitmapCache = null;
    }

    @Test
    public void servesPageFromDiskOnceMemoryIsCleared() throws IOException, InterruptedException {
        // Two documents under one UID: the second's page is blank, so text in its render comes from the cache.
        String uid = "disk-" + System.nanoTime();
        PSPDFDocument first = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("Disk").write(folder.newFile()), uid));
        PSPDFDocument second = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("").write(folder.newFile()), uid));

        first.renderPageToBitmap(context, 0, 306, 396);
        // The page is written to disk on an IO thread after the render returns.
        File directory = new File(context.getCacheDir(), "pspdfkit");
        for (long end = System.currentTimeMillis() + 10000; fileCount(directory) == 0; Thread.sleep(20)) {
            assertTrue("No page written to the disk cache.", System.currentTimeMillis() < end);
        }
        BitmapCache.clearAll();

        assertTrue(darkPixels(second.renderPageToBitmap(context, 0, 306, 396), 30, 30, 160, 50) > 50);
        cache.clear();
        assertEquals(0, fileCount(directory));
        first.close();
        second.close();
    }

    private static int fileCount(File directory) {
        File[] files = directory.listFiles();
        return files == null ? 0 : files.length;
    }
}
