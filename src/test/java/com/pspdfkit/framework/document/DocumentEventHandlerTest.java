/*
 * Checks how a DocumentView handles link actions that reach its event bus, using a Robolectric
 * activity whose shadow records the intents the view starts. A web URI must start a VIEW intent
 * that carries that URI. A URI in the custom scheme must instead open PSPDFMediaDialog, with the
 * scheme prefix stripped into an extra. A named LastPage action is written into a PDF with PDFBox,
 * loaded back as a LinkAnnotation and tapped, after which the view must post exactly one ShowPage
 * for the last page. Both tests use a view bound to the shared activity, so every intent it starts
 * lands on that activity's shadow.
 */
package com.pspdfkit.framework.document;

import android.app.Activity;
import android.content.Intent;

import com.pspdfkit.TestPdf;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.ui.PSPDFMediaDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Link actions posted on a DocumentView's bus, as a tapped link posts them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentEventHandlerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DocumentView view = new DocumentView(activity, new PSPDFConfiguration.Builder("no key").build());

    @Test
    public void uriActionOpensBrowserOrMediaDialog() {
        view.getEventBus().post(new Events.ExecuteAction(new URIAction("https://example.com/a")));
        // getNextStartedActivity removes the oldest recorded intent, so the next call sees only
        // the media intent. Asserting right after the post relies on the handler running before
        // post returns.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());

        view.getEventBus().post(new Events.ExecuteAction(new URIAction("pspdfkit://localhost/clip.mp4")));
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSPDFMediaDialog.class.getName(), media.getComponent().getClassName());
        assertEquals("localhost/clip.mp4", media.getStringExtra("PSPDFKit.URI"));
    }

    @Test
    public void namedLinkOfTheDocumentGoesToItsLastPage() throws Exception {
        // The TestPdf is written to a second temporary file and loaded from there, so saving into
        // this one never writes over the file being read.
        File file = folder.newFile();
        try (PDDocument pdf = PDDocument.load(new TestPdf("One", "Two", "Three").write(folder.newFile()))) {
            PDActionNamed lastPage = new PDActionNamed();
            lastPage.setN("LastPage");
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(72, 690, 100, 40));
            link.setAction(lastPage);
            pdf.getPage(0).getAnnotations().add(link);
            pdf.save(file);
        }
        PSPDFDocument document = TestDocuments.open(file);
        view.setDocument(document);
        List<Integer> shown = new ArrayList<>();
        view.getEventBus().eventsWithType(Events.ShowPage.class).subscribe(event -> shown.add(event.getPage()));

        // The added link is page 0's only annotation. Calling onTap directly skips touch handling,
        // so the rectangle's position never matters here.
        LinkAnnotation annotation = (LinkAnnotation) document.getPageAnnotations(0).get(0);
        annotation.onTap(view.getEventBus());

        assertEquals(1, shown.size());
        // Pages are zero-based, so the last of three pages is 2.
        assertEquals(2, (int) shown.get(0));
        document.close();
    }
}
