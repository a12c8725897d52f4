/*
 * Stands in for the native PDF engine: the reader of a document's outline. Written from its
 * callers; the outline is read with Apache PDFBox.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the outline of a document. The outlines of several inputs follow each other, with their
 * go-to targets in the page indices of the whole document.
 */
public final class OutlineParser {
    @NonNull private final Document.CppProxy document;

    OutlineParser(@NonNull Document.CppProxy document) {
        this.document = document;
    }

    /**
     * The root entry; its children are the top-level entries, none if the document has no outline.
     */
    @NonNull
    public OutlineElement getOutline() {
        final ArrayList<OutlineElement> entries = new ArrayList<>();
        try {
            for (PDDocument source : document.sources) {
                final PDDocumentOutline outline = source.getDocumentCatalog().getDocumentOutline();
                if (outline != null) {
                    entries.addAll(readChildren(outline, source));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read the outline: " + e.getMessage(), e);
        }
        return new OutlineElement(null, new Color(0xFF000000), false, false, null, entries);
    }

    @NonNull
    private ArrayList<OutlineElement> readChildren(@NonNull PDOutlineNode node, @NonNull PDDocument source) throws IOException {
        final ArrayList<OutlineElement> children = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            children.add(new OutlineElement(item.getTitle(), Color.of(item.getTextColor()), item.isBold(), item.isItalic(),
                    PdfBoxAction.create(item.getAction(), item.getDestination(), document, source), readChildren(item, source)));
        }
        return children;
    }
}
