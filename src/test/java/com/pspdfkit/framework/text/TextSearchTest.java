/*
 * Runs TextSearch.search on documents written for the test and collects its Observable of
 * SearchResult with a blocking subscriber. Each result carries a zero-based page number, its rects
 * in page points and a text snippet. The first test checks which pages match and the geometry of
 * one rect. The second builds a page by hand with PDFBox to check the order of results within a
 * page.
 */
package com.pspdfkit.framework.text;

import android.graphics.RectF;

import com.pspdfkit.TestPdf;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsWordOnEveryPageWithItsRects() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("Hello world", "Nothing", "Say HELLO").write(folder.newFile()));

        // toSortedList orders by SearchResult's natural order, which must put page 0 before page
        // 2.
        List<SearchResult> results = TextSearch.search(RuntimeEnvironment.getApplication(), document, "hello", 20)
                .toSortedList().toBlocking().single();

        // The match on "Say HELLO" shows the search ignores case. The page reading "Nothing"
        // yields no result.
        assertEquals(2, results.size());
        assertEquals(0, results.get(0).pageNumber);
        assertEquals(2, results.get(1).pageNumber);
        // "Say " is 48 pt wide in 24 pt Helvetica; the rect is sorted (top is the smaller y, the baseline) and
        // grown by 2 pt on each side.
        RectF rect = results.get(1).pageRects.get(0);
        // The 1 pt tolerance absorbs rounding in the font metrics.
        assertEquals(TestPdf.TEXT_X + 48f - 2, rect.left, 1f);
        assertEquals(TestPdf.TEXT_Y - 2, rect.top, 1f);
        assertEquals("Say HELLO", results.get(1).textSnippet.text.trim());
        document.close();
    }

    @Test
    public void resultsOfAPageRunFromTheTopDown() throws IOException {
        // A line that rises slightly: each word stands 0.6 pt above the one before it.
        File file = folder.newFile();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                for (int i = 0; i < 3; i++) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    // Three separate text objects, at x 72, 172 and 272 and at y 700, 700.6 and
                    // 701.2.
                    content.newLineAtOffset(72 + 100 * i, 700 + 0.6f * i);
                    content.showText("cat");
                    content.endText();
                }
            }
            pdf.save(file);
        }
        PSPDFDocument document = TestDocuments.open(file);

        List<SearchResult> results = TextSearch.search(RuntimeEnvironment.getApplication(), document, "cat", 20)
                .toList().toBlocking().single();

        assertEquals(3, results.size());
        for (int i = 1; i < 3; i++) {
            // Larger y is higher on a PDF page, so the expected order runs from the word at 701.2
            // to the word at 700. That is right to left, the reverse of the order in which the
            // words were written.
            assertTrue(results.get(i - 1).pageRects.get(0).centerY() > results.get(i).pageRects.get(0).centerY());
        }
        document.close();
    }
}
