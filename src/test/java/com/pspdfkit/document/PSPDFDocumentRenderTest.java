/*
 * Renders `TestPdf` pages to bitmaps and checks where dark pixels fall, using
 * `TestDocuments.darkPixels`, for a full page, an offset region, inverted colours, a grey scale
 * with a paper colour, and the render cache. The expected windows follow from the page layout. At
 * half scale the text's baseline is at (792 - 700) / 2 = 46 pixels from the top, and glyphs begin
 * near x 72 / 2 = 36. A test window from y 30 to 50 therefore holds the letters with some slack
 * above them and below the baseline.
 */
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import static com.pspdfkit.document.TestDocuments.darkPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Pages rendered to bitmaps. At 306 x 396 pixels (half a point each) the text's baseline lies 46 pixels from the
 * top and its glyphs start 36 pixels from the left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSPDFDocumentRenderTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rendersPageThroughTheCachedPath() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("Rendered").write(folder.newFile()));

        // 306 x 396 pixels is exactly half of 612 x 792 points, so one pixel covers two points.
        Bitmap bitmap = document.renderPageToBitmap(context, 0, 306, 396);

        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        // The window x 30 to 160, y 30 to 50 holds the text, so more than 50 dark pixels show it
        // was drawn.
        assertTrue(darkPixels(bitmap, 30, 30, 160, 50) > 50);
        // Everything above row 30 and below row 50 must be blank, which checks that the text
        // landed at the expected height.
        assertEquals(0, darkPixels(bitmap, 0, 0, 306, 30) + darkPixels(bitmap, 0, 50, 306, 396));
        document.close();
    }

    @Test
    public void rendersRegionAtItsOffset() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("REGION").write(folder.newFile()));

        // The full-size page (612 x 792) with its point (60, 60) from the top-left at the bitmap's origin: the
        // text starts at x = 12 with its baseline at y = 32.
        Bitmap bitmap = document.renderPageToBitmap(context, 0, 200, 60,
                new PageRenderConfiguration.Builder().region(-60, -60, 612, 792).build());

        assertTrue(darkPixels(bitmap, 12, 10, 200, 33) > 50);
        // The text is all capitals, so nothing reaches below the baseline at 32; rows from 36 on,
        // and columns left of 10, must stay blank.
        assertEquals(0, darkPixels(bitmap, 0, 0, 10, 60) + darkPixels(bitmap, 0, 36, 200, 60));
        document.close();
    }

    @Test
    public void invertsAndDesaturates() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("Colors").write(folder.newFile()));

        Bitmap inverted = document.renderPageToBitmap(context, 0, 306, 396,
                new PageRenderConfiguration.Builder().invertColors(true).build());
        assertEquals(Color.BLACK, inverted.getPixel(0, 0));
        // The window is 130 x 20 = 2600 pixels; after inversion the background there is dark, so
        // fewer than 2600 - 50 dark pixels means at least 50 light pixels of inverted glyphs.
        assertTrue(darkPixels(inverted, 30, 30, 160, 50) < 130 * 20 - 50);

        Bitmap gray = document.renderPageToBitmap(context, 0, 306, 396,
                new PageRenderConfiguration.Builder().paperColor(Color.RED).toGrayscale(true).build());
        int paper = gray.getPixel(0, 0);
        // Equal red, green and blue show the grey conversion ran. A red value below 255 shows the
        // paper colour was applied, since white paper would stay at 255.
        assertTrue(Color.red(paper) < 255 && Color.red(paper) == Color.green(paper) && Color.green(paper) == Color.blue(paper));
        document.close();
    }

    @Test
    public void secondRenderOfTheSameDataIsServedFromCache() throws IOException {
        // Two documents under one UID: the second's page is blank, so text in its render comes from the cache.
        String uid = "cache-hit-" + System.nanoTime();
        // Distinct nanosecond UIDs keep cache entries from earlier runs or tests from matching.
        PSPDFDocument first = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("Cached").write(folder.newFile()), uid));
        PSPDFDocument second = TestDocuments.open(new TestDocuments.BytesProvider(new TestPdf("").write(folder.newFile()), uid));

        assertTrue(darkPixels(first.renderPageToBitmap(context, 0, 306, 396), 30, 30, 160, 50) > 50);
        // Bypassing the cache renders the second document's own blank page, with no dark pixels at
        // all.
        Bitmap uncached = second.renderPageToBitmap(context, 0, 306, 396, new PageRenderConfiguration.Builder().useCache(false).build());
        assertEquals(0, darkPixels(uncached, 0, 0, 306, 396));
        // Rendered again with the cache on, the second document returns the first document's text,
        // because cache entries are matched by UID and page.
        assertTrue(darkPixels(second.renderPageToBitmap(context, 0, 306, 396), 30, 30, 160, 50) > 50);
        first.close();
        second.close();
    }
}
