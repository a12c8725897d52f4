package com.pspdfkit.framework.text;

import android.graphics.RectF;

import com.pspdfkit.TestPdf;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsWordOnEveryPageWithItsRects() throws IOException {
        PSPDFDocument document = TestDocuments.open(new TestPdf("Hello world", "Nothing", "Say HELLO").write(folder.newFile()));

        List<SearchResult> results = TextSearch.search(RuntimeEnvironment.getApplication(), document, "hello", 20)
                .toSortedList().toBlocking().single();

        assertEquals(2, results.size());
        assertEquals(0, results.get(0).pageNumber);
        assertEquals(2, results.get(1).pageNumber);
        // "Say " is 48 pt wide in 24 pt Helvetica; the rect is sorted (top is the smaller y, the baseline) and
        // grown by 2 pt on each side.
        RectF rect = results.get(1).pageRects.get(0);
        assertEquals(TestPdf.TEXT_X + 48f - 2, rect.left, 1f);
        assertEquals(TestPdf.TEXT_Y - 2, rect.top, 1f);
        assertEquals("Say HELLO", results.get(1).textSnippet.text.trim());
        document.close();
    }
}
