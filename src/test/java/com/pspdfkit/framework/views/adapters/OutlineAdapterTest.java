/*
 * Writes an outline into a PDF with PDFBox and checks the rows OutlineAdapter builds from the
 * document's parsed outline. The tree is Part 1 (page 0), which holds Chapter 1.1 with no
 * destination and an untitled entry (page 1) whose child is Hidden, followed by Part 2 (page 2).
 * Only Part 1, Chapter 1.1 and Part 2 may appear, in that order. Each row has its title, a left
 * padding for its depth, and a page label that is either one-based or hidden.
 */
package com.pspdfkit.framework.views.adapters;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.document.TestDocuments;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The outline list: entries depth first, untitled entries left out with their children, rows indented by depth. */
@RunWith(RobolectricTestRunner.class)
public class OutlineAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A negative page leaves the item without a destination, so its row must show no page number.
     */
    private static PDOutlineItem item(PDDocument document, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        if (page >= 0) item.setDestination(document.getPage(page));
        return item;
    }

    @Test
    public void listsTitledEntriesDepthFirstIndentedWithTheirPages() throws Exception {
        File file = new TestPdf("one", "two", "three").write(folder.newFile("plain.pdf"));
        try (PDDocument document = PDDocument.load(file)) {
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem part = item(document, "Part 1", 0);
            part.addLast(item(document, "Chapter 1.1", -1));
            PDOutlineItem untitled = item(document, "", 1);
            untitled.addLast(item(document, "Hidden", 1));
            part.addLast(untitled);
            outline.addLast(part);
            outline.addLast(item(document, "Part 2", 2));
            document.getDocumentCatalog().setDocumentOutline(outline);
            // The outlined document goes to a new file, and file is reassigned so the adapter
            // opens the copy that has the outline.
            document.save(file = folder.newFile("outline.pdf"));
        }
        Context context = RuntimeEnvironment.getApplication();
        OutlineAdapter adapter = new OutlineAdapter(context, TestDocuments.open(file).getOutline());
        // Five entries, minus the untitled one and its child.
        assertEquals(3, adapter.getCount());
        String[] titles = {"Part 1", "Chapter 1.1", "Part 2"};
        // One-based labels: page 0 shows "1" and page 2 shows "3".
        String[] pages = {"1", null, "3"};
        int[] depths = {0, 1, 0};
        // A parent is passed so the inflated rows get layout parameters.
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, parent);
            TextView title = (TextView) row.findViewById(R.id.pspdf__outline_text);
            TextView page = (TextView) row.findViewById(R.id.pspdf__outline_page_number);
            assertEquals(titles[i], title.getText().toString());
            // 16 dp per level, in pixels: at density 1.5, a depth of 1 gives 24 px. The 1 px
            // tolerance covers rounding.
            assertEquals(depths[i] * 16 * context.getResources().getDisplayMetrics().density, title.getPaddingLeft(), 1);
            // A row without a destination hides its page label with GONE, not INVISIBLE.
            assertEquals(pages[i] == null ? View.GONE : View.VISIBLE, page.getVisibility());
            if (pages[i] != null) assertEquals(pages[i], page.getText().toString());
        }
    }
}
