package com.pspdfkit.framework.text;

import com.pspdfkit.framework.model.PdfDocumentModel;

import rx.Observable;
import rx.functions.Func0;

public final class TextRectsSupplier implements Func0<Object> {
    final PdfDocumentModel documentModel;
    final int pageIndex;

    public TextRectsSupplier(PdfDocumentModel document, int pageIndex) {
        this.documentModel = document;
        this.pageIndex = pageIndex;
    }

    @Override
    public Object call() {
        return Observable.from(documentModel.getTextRects(pageIndex));
    }
}
