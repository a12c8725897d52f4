/*
 * Opens PDFs built by `TestPdf` and checks what the document model reads back: top-level outline
 * entries with the page each one goes to, and a page's link annotations with their go-to or URI
 * actions. One link is then given a page-to-view matrix to check its placed bounds. Tapping it
 * through an `EventBus` is expected to post exactly one execute-action event.
 */
package com.pspdfkit.document;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.pspdfkit.TestPdf;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The outline, and a page's link annotations with their actions, place in the view and tap. */
@RunWith(RobolectricTestRunner.class)
public class PSPDFDocumentOutlineAnnotationsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsOutlineWithTargetPages() throws IOException {
        // Three pages, indexes 0 to 2, with two top-level entries pointing at the first and the
        // last.
        PSPDFDocument document = TestDocuments.open(new TestPdf("One", "Two", "Three")
                .outline("Start", 0).outline("End", 2).write(folder.newFile()));

        List<OutlineElement> outline = document.getOutline();
        assertEquals(2, outline.size());
        assertEquals("Start", outline.get(0).getTitle());
        assertEquals("End", outline.get(1).getTitle());
        assertEquals(0, ((GoToAction) outline.get(0).getAction()).getPage());
        assertEquals(2, ((GoToAction) outline.get(1).getAction()).getPage());
        // Entries added with `outline()` are all top-level, so they have no children.
        assertTrue(outline.get(1).getChildren().isEmpty());
        document.close();
    }

    @Test
    public void readsLinksWithGoToAndUriActionsThatMapToViewAndPostOnTap() throws IOException {
        // The go-to link covers x 72 to 172 and y 690 to 730 on page 0, which is over the text's
        // baseline at 700. The URI link sits lower on the same page.
        PSPDFDocument document = TestDocuments.open(new TestPdf("One", "Two")
                .goToLink(0, 72, 690, 100, 40, 1).uriLink(0, 300, 100, 50, 20, "https://example.com/a")
                .write(folder.newFile()));

        List<Annotation> annotations = document.getPageAnnotations(0);
        // Annotations come back in the order they were added, which the two casts below rely on.
        assertEquals(2, annotations.size());
        LinkAnnotation goTo = (LinkAnnotation) annotations.get(0);
        LinkAnnotation uri = (LinkAnnotation) annotations.get(1);
        assertEquals(1, ((GoToAction) goTo.getAction()).getPage());
        assertEquals("https://example.com/a", ((URIAction) uri.getAction()).getUri());

        // The page view's matrix at 1 pixel per point: y turns down from the top edge.
        Matrix pageToView = new Matrix();
        pageToView.setScale(1, -1);
        pageToView.postTranslate(0, 792);
        // With this matrix, y maps to 792 - y: PDF 730 becomes 62 and 690 becomes 102, while x is
        // unchanged, giving the bounds (72, 62, 172, 102).
        goTo.updateDisplay(pageToView, new Matrix());
        assertEquals(new RectF(72, 62, 172, 102), goTo.getPagePosition().bounds);

        EventBus bus = new EventBus();
        List<Events.Event> events = new ArrayList<>();
        bus.events().subscribe(events::add);
        // `onTap` must report the tap as handled and post the link's own action object, not a
        // copy, as a single `ExecuteAction` event.
        assertTrue(goTo.onTap(bus));
        assertEquals(1, events.size());
        assertSame(goTo.getAction(), ((Events.ExecuteAction) events.get(0)).action);
        document.close();
    }
}
