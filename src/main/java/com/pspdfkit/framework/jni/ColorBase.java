/*
 * Holds one packed int color value, set once and returned unchanged.
 */
package com.pspdfkit.framework.jni;

public class ColorBase {
    final int mAarrggbbValue;

    public ColorBase(int aarrggbbValue) {
        mAarrggbbValue = aarrggbbValue;
    }

    public int getAarrggbbValue() {
        return mAarrggbbValue;
    }
}
