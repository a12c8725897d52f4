/*
 * Stands in for the native PDF engine: a color. Written from its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

import java.io.IOException;

/**
 * An opaque or translucent color, packed as AARRGGBB.
 */
public final class Color extends ColorBase {

    public Color(int aarrggbbValue) {
        super(aarrggbbValue);
    }

    /**
     * The PDF color as an opaque color.
     */
    @NonNull
    static Color of(@NonNull PDColor color) throws IOException {
        return new Color(0xFF000000 | color.toRGB());
    }
}
