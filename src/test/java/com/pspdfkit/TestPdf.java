/*
 * Builds small PDFs with PDFBox for the document tests and writes them to a file. The constructor
 * makes one US-letter page per given text. The chained calls add outline entries, go-to and URI
 * link annotations, or a user password to the same in-memory document. `write` saves and closes
 * it, so it must be the last call. The public text constants let tests work out where the glyphs
 * land; for example, the baseline at y 700 from the bottom is 92 points from the top of a
 * 792-point page.
 */
package com.pspdfkit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.IOException;

/**
 * Writes small PDFs for the tests with PDFBox: US-letter pages (612 x 792 points), each showing its text in 24 pt
 * Helvetica with the baseline at (72, 700), black on white; optional outline entries, link annotations and a user
 * password.
 */
public final class TestPdf {

    /**
     * The left edge of each page's text in points; at half scale this is 36 pixels.
     */
    public static final float TEXT_X = 72;
    /**
     * The baseline height, measured up from the page's bottom edge as PDF does.
     */
    public static final float TEXT_Y = 700;
    public static final float FONT_SIZE = 24;

    /**
     * One document per builder, owned by it until `write` closes it.
     */
    private final PDDocument document = new PDDocument();

    /**
     * Each text becomes its own page, in order, so page index i shows `pageTexts[i]`.
     */
    public TestPdf(String... pageTexts) throws IOException {
        for (String text : pageTexts) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            // Try-with-resources closes each page's content stream before the next page is
            // started; the drawing is complete only once the stream is closed.
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, FONT_SIZE);
                content.newLineAtOffset(TEXT_X, TEXT_Y);
                content.showText(text);
                content.endText();
            }
        }
        document.getDocumentInformation().setTitle("Test document");
    }

    /** Adds a top-level outline entry that goes to the given 0-based page. */
    public TestPdf outline(String title, int page) {
        // The outline is created on the first call only, so later calls append to the same list
        // and entries keep their call order.
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);
        }
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        // `page` is a 0-based index into the pages the constructor made.
        item.setDestination(document.getPage(page));
        outline.addLast(item);
        return this;
    }

    /** Adds a link on page {@code page} over the rectangle (PDF points, origin bottom-left) going to {@code target}. */
    public TestPdf goToLink(int page, float x, float y, float width, float height, int target) throws IOException {
        PDActionGoTo goTo = new PDActionGoTo();
        // A fit destination shows the whole target page rather than a spot on it.
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(document.getPage(target));
        goTo.setDestination(destination);
        return link(page, x, y, width, height, goTo);
    }

    /** Adds a link on page {@code page} over the rectangle (PDF points, origin bottom-left) opening {@code uri}. */
    public TestPdf uriLink(int page, float x, float y, float width, float height, String uri) throws IOException {
        PDActionURI action = new PDActionURI();
        action.setURI(uri);
        return link(page, x, y, width, height, action);
    }

    /**
     * Both link kinds end here. `PDRectangle(x, y, width, height)` places the lower-left corner at
     * (x, y); for example (72, 690, 100, 40) spans up to (172, 730).
     */
    private TestPdf link(int page, float x, float y, float width, float height, PDAction action) throws IOException {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(x, y, width, height));
        link.setAction(action);
        document.getPage(page).getAnnotations().add(link);
        return this;
    }

    /** Encrypts the file with this user password. */
    public TestPdf password(String userPassword) throws IOException {
        // The owner password is fixed; only the user password varies. A default `AccessPermission`
        // leaves every permission granted.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
        policy.setEncryptionKeyLength(128);
        // `protect` records the policy, and the encryption happens when the document is saved, so
        // this can be called at any point before `write`.
        document.protect(policy);
        return this;
    }

    /**
     * Returns the file so a test can pass the result of the chain straight to
     * `TestDocuments.open`. After the close the builder can no longer be used.
     */
    public File write(File file) throws IOException {
        document.save(file);
        document.close();
        return file;
    }
}
