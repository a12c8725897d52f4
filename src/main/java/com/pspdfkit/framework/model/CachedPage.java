/*
 * Lazily opens one page of a native document and its text parser, and frees both on release().
 * Release sets the fields back to null, so a later getNativePage or getTextParser call reopens
 * them from the document.
 */
package com.pspdfkit.framework.model;

import com.pspdfkit.framework.jni.Document;
import com.pspdfkit.framework.jni.Page;
import com.pspdfkit.framework.jni.TextParser;

public final class CachedPage {
    final String cacheKey;
    private final Document document;
    private final int pageIndex;
    private final int pageNumber;
    private TextParser textParser;
    private Page page;

    CachedPage(Document document, int pageIndex, int pageNumber, String uid) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.pageNumber = pageNumber;

        // For uid "d42" and page index 3 the key is "d42_p3".
        this.cacheKey = String.format("%s_p%d", uid, pageIndex);
    }

    public final Page getNativePage() {
        if (page == null) {
            page = document.getPage(pageIndex);
        }
        return page;
    }

    final TextParser getTextParser() {
        if (textParser == null) {
            textParser = getNativePage().getTextParser();
        }
        return textParser;
    }

    public final void release() {
        if (page != null) {
            // The parser is closed before the page it was obtained from.
            if (textParser != null) {
                textParser.close();
                textParser = null;
            }

            page.close();
            page = null;
        }
    }
}
