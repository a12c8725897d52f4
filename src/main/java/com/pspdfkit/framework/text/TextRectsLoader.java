/*
 * Emits the text rects of one page, one item per rect, and reads them from the document model each
 * time call() runs.
 */
package com.pspdfkit.framework.text;

import android.graphics.RectF;

import com.pspdfkit.framework.model.PdfDocumentModel;

import rx.Observable;
import rx.functions.Func0;

public final class TextRectsLoader implements Func0<Observable<RectF>> {
    final PdfDocumentModel documentModel;
    final int pageIndex;

    public TextRectsLoader(PdfDocumentModel document, int pageIndex) {
        this.documentModel = document;
        this.pageIndex = pageIndex;
    }

    @Override
    public Observable<RectF> call() {
        // A page without text gives an Observable that completes at once.
        return Observable.from(documentModel.getTextRects(pageIndex));
    }
}
