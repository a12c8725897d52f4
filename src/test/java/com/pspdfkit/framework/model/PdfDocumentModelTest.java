/*
 * Exercises PdfDocumentModel's bounded cache of native pages and the page uid that keys the bitmap
 * caches. open builds a model over a single file path. assertReleased proves a raw native page
 * pointer was closed by rendering through it into a tiny bitmap and expecting
 * IllegalStateException. One test loads more pages than the cache holds and then closes the model.
 * The other reopens and rewrites the same file to show that the uid survives reopening but not a
 * change to the file.
 */
package com.pspdfkit.framework.model;

import android.graphics.Bitmap;

import com.pspdfkit.TestPdf;
import com.pspdfkit.framework.jni.PSPDFKitNative;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/** The model's page cache and the document uid that keys the bitmap caches. */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentModelTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static PdfDocumentModel open(File file) throws IOException {
        return new PdfDocumentModel(new ArrayList<>(Collections.singletonList(file.getPath())), null, null);
    }

    private static void assertReleased(long pagePointer) {
        try {
            // Any exception other than IllegalStateException escapes and fails the test as an
            // error.
            PSPDFKitNative.renderPageToBitmap(pagePointer, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 0, 4, 4);
            fail("The page is still open.");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void releasesPagesEvictedFromItsCacheAndOnClose() throws IOException {
        PdfDocumentModel model = open(new TestPdf("One", "Two", "Three", "Four").write(folder.newFile()));
        long first = model.getPage(0).getNativePage().getRawPointer();
        long last = model.getPage(3).getNativePage().getRawPointer();
        // getText goes through the same cache, so pages 0, 3, 1 and 2 make four distinct entries.
        model.getText(1);
        model.getText(2);

        // The cache holds three pages: the fourth one in pushes out the first.
        assertEquals(3, model.pageCache.size());
        assertReleased(first);
        // An evicted page is reopened on demand. trim drops the whitespace that extraction adds
        // around the text.
        assertEquals("One", model.getText(0).trim());

        model.close();
        // Page 3 was still cached, so only close can have released it.
        assertReleased(last);
    }

    @Test
    public void pageUidFollowsTheFileNotTheOpening() throws IOException {
        File file = new TestPdf("Same").write(folder.newFile());
        PdfDocumentModel model = open(file);
        String uid = model.getPageUid(0);
        model.close();

        model = open(file);
        assertEquals(uid, model.getPageUid(0));
        model.close();

        // Same path, new content: if the uid followed the path alone, this assertion would fail.
        new TestPdf("Changed text").write(file);
        model = open(file);
        assertNotEquals(uid, model.getPageUid(0));
        model.close();
    }
}
