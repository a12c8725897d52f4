/*
 * Stands in for the native PDF engine: a rectangle in page space. Written from its callers.
 */
package com.pspdfkit.framework.jni;

/**
 * A rectangle in page space: PDF points, origin bottom-left, y up, so top is above bottom.
 */
public final class Rect {
    /*package*/ final float mLeft;
    /*package*/ final float mTop;
    /*package*/ final float mRight;
    /*package*/ final float mBottom;

    public Rect(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }
}
