/*
 * Stands in for the native PDF engine: a page size. Written from its callers.
 */
package com.pspdfkit.framework.jni;

/**
 * A page size in PDF points, as shown: the crop box with the page rotation applied.
 */
public final class Size {
    /*package*/ final float mWidth;
    /*package*/ final float mHeight;

    public Size(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public final float getWidth() {
        return mWidth;
    }

    public final float getHeight() {
        return mHeight;
    }
}
