package com.pspdfkit.document;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.framework.jni.TextRange;

import org.apache.pdfbox.pdmodel.PDDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.pspdfkit.document.TestDocuments.darkPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A page's text, a range of it, its rectangles in page space and the character at a point. */
@RunWith(RobolectricTestRunner.class)
public class PSPDFDocumentTextTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTextRangeRectsAndCharacterAtPoint() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("Hello world").write(folder.newFile()));

        String text = document.getPageText(0);
        assertEquals("Hello world", text.trim());
        assertEquals(text.length(), document.getPageTextLength(0));
        assertEquals("world", document.getPageText(0, 6, 5));

        // "world" starts after "Hello " (61.3 pt of 24 pt Helvetica); page space has y up from the baseline.
        List<RectF> rects = document.getPageTextRects(0, 6, 5);
        assertEquals(1, rects.size());
        RectF world = rects.get(0);
        assertEquals(TestPdf.TEXT_X + 61.3f, world.left, 1f);
        assertTrue(world.right > world.left);
        assertTrue(world.top > TestPdf.TEXT_Y + 10 && world.top <= TestPdf.TEXT_Y + TestPdf.FONT_SIZE + 1);
        assertTrue(world.bottom < TestPdf.TEXT_Y + 5);

        RectF w = document.getPageTextRects(0, 6, 1).get(0);
        assertEquals(6, document.getCharIndexAt(0, w.centerX(), w.centerY()));
        TextRange word = document.getInternal().getWordAt(0, w.centerX(), w.centerY());
        assertEquals(6, word.getIndex());
        assertEquals(5, word.getLength());
        document.close();
    }

    @Test
    public void turnedPageHasItsTextRectsWhereTheTextIsDrawn() throws IOException {
        File turned = folder.newFile();
        try (PDDocument pdf = PDDocument.load(new TestPdf("Hello world").write(folder.newFile()))) {
            pdf.getPage(0).setRotation(90);
            pdf.save(turned);
        }
        PSPDFDocument document = TestDocuments.open(turned);

        assertEquals(new PageSize(792, 612), document.getPageSize(0));
        assertEquals("Hello world", document.getPageText(0).trim());
        RectF h = document.getPageTextRects(0, 0, 1).get(0);
        Bitmap bitmap = document.renderPageToBitmap(RuntimeEnvironment.getApplication(), 0, 792, 612,
                new PageRenderConfiguration.Builder().useCache(false).build());
        // One pixel per point; the bitmap's y runs down from the top edge.
        assertTrue(darkPixels(bitmap, (int) h.left, (int) (612 - h.top), (int) h.right, (int) (612 - h.bottom)) > 20);
        assertEquals(0, document.getCharIndexAt(0, h.centerX(), h.centerY()));
        document.close();
    }
}
