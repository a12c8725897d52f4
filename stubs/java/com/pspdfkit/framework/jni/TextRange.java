/*
 * Stands in for the native PDF engine: a range of a page's text and its rectangles. Written from
 * its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * A range of a page's text, as Java String indices into TextParser.text(), with the rectangles it
 * covers in page space (one per run of characters on a line).
 */
public final class TextRange {
    /*package*/ final int mIndex;
    /*package*/ final int mLength;
    /*package*/ final ArrayList<Rect> mRects;

    public TextRange(int index, int length, @NonNull ArrayList<Rect> rects) {
        mIndex = index;
        mLength = length;
        mRects = rects;
    }

    public final int getIndex() {
        return mIndex;
    }

    public final int getLength() {
        return mLength;
    }

    @NonNull
    public final ArrayList<Rect> getRects() {
        return mRects;
    }
}
