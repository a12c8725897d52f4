/*
 * Reads a one-line page's text, a sub-range of it by offset and length, that range's rectangles in
 * page space (y up, points), and the character and word under a point, all for the text "Hello
 * world".
 */
package com.pspdfkit.document;

import android.graphics.RectF;

import com.pspdfkit.TestPdf;
import com.pspdfkit.framework.jni.TextRange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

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
        // The extracted text may carry surrounding whitespace, so only the trimmed text is
        // compared, while the length check uses the untrimmed string.
        assertEquals("Hello world", text.trim());
        assertEquals(text.length(), document.getPageTextLength(0));
        // Offset 6 skips "Hello " and length 5 takes "world".
        assertEquals("world", document.getPageText(0, 6, 5));

        // "world" starts after "Hello " (61.3 pt of 24 pt Helvetica); page space has y up from the baseline.
        List<RectF> rects = document.getPageTextRects(0, 6, 5);
        assertEquals(1, rects.size());
        RectF world = rects.get(0);
        // The expected left edge is 72 + 61.3 = 133.3 points, with a tolerance of 1 point for
        // glyph metrics.
        assertEquals(TestPdf.TEXT_X + 61.3f, world.left, 1f);
        assertTrue(world.right > world.left);
        // In page space the top is the larger y. It must lie between 710 and 725, the baseline
        // plus 10 and the baseline plus the 24-point size plus 1.
        assertTrue(world.top > TestPdf.TEXT_Y + 10 && world.top <= TestPdf.TEXT_Y + TestPdf.FONT_SIZE + 1);
        assertTrue(world.bottom < TestPdf.TEXT_Y + 5);

        RectF w = document.getPageTextRects(0, 6, 1).get(0);
        // The centre of character 6's own rectangle must map back to index 6. The word lookup at
        // that point must give the whole word, index 6 with length 5.
        assertEquals(6, document.getCharIndexAt(0, w.centerX(), w.centerY()));
        TextRange word = document.getInternal().getWordAt(0, w.centerX(), w.centerY());
        assertEquals(6, word.getIndex());
        assertEquals(5, word.getLength());
        document.close();
    }
}
