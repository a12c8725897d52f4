/*
 * Holds the four colors for link annotations: fill and border at rest, and fill and border while
 * pressed. The Builder fills all four from the context in its constructor. Each setter overwrites
 * one color and returns the same builder for chaining. build() copies the current values into a
 * new AutoParcel_AnnotationRenderConfiguration, the Parcelable subclass that is returned.
 */
package com.pspdfkit.configuration.rendering;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

/**
 * Configures the colors used to draw link annotations.
 */
public abstract class AnnotationRenderConfiguration implements Parcelable {

    /** @return The fill color of a link annotation. */
    @ColorInt
    public abstract int getLinkAnnotationBackgroundColor();

    /** @return The border color of a link annotation. */
    @ColorInt
    public abstract int getLinkAnnotationBorderColor();

    /** @return The fill color of a link annotation while it is pressed. */
    @ColorInt
    public abstract int getLinkAnnotationHighlightBackgroundColor();

    /** @return The border color of a link annotation while it is pressed. */
    @ColorInt
    public abstract int getLinkAnnotationHighlightBorderColor();

    /**
     * Use this builder to create new instances.
     */
    public static class Builder {
        @ColorInt private int linkAnnotationBackgroundColor;
        @ColorInt private int linkAnnotationBorderColor;
        @ColorInt private int linkAnnotationHighlightBackgroundColor;
        @ColorInt private int linkAnnotationHighlightBorderColor;

        /**
         * Links are drawn invisibly and are tinted with the platform's light blue while pressed.
         */
        public Builder(Context context) {
            // One platform color feeds both pressed colors. The border uses it as is, while the
            // fill keeps its RGB bits and swaps in a new alpha, so a color 0xFFAABBCC gives a fill
            // of 0x40AABBCC.
            final int linkColor = context.getResources().getColor(android.R.color.holo_blue_light);
            // Both resting colors are fully transparent, so a link shows nothing until it is
            // pressed unless a setter changes them.
            linkAnnotationBackgroundColor = Color.TRANSPARENT;
            linkAnnotationBorderColor = Color.TRANSPARENT;
            // 0x40 of 255 alpha lets the page show through the pressed link.
            linkAnnotationHighlightBackgroundColor = (linkColor & 0x00ffffff) | 0x40000000;
            linkAnnotationHighlightBorderColor = linkColor;
        }

        /**
         * Setters accept any ARGB int without checks; an alpha of 0 hides that part of the link.
         */
        public Builder setLinkAnnotationBackgroundColor(@ColorInt int color) {
            linkAnnotationBackgroundColor = color;
            return this;
        }

        public Builder setLinkAnnotationBorderColor(@ColorInt int color) {
            linkAnnotationBorderColor = color;
            return this;
        }

        public Builder setLinkAnnotationHighlightBackgroundColor(@ColorInt int color) {
            linkAnnotationHighlightBackgroundColor = color;
            return this;
        }

        public Builder setLinkAnnotationHighlightBorderColor(@ColorInt int color) {
            linkAnnotationHighlightBorderColor = color;
            return this;
        }

        /**
         * Each call returns a new instance with the values of that moment, so later setter calls
         * do not change configurations already built.
         */
        public AnnotationRenderConfiguration build() {
            // The order must match the AutoParcel_AnnotationRenderConfiguration constructor. All
            // four are ints, so a swap would not be caught at compile time.
            return new AutoParcel_AnnotationRenderConfiguration(linkAnnotationBackgroundColor, linkAnnotationBorderColor,
                    linkAnnotationHighlightBackgroundColor, linkAnnotationHighlightBorderColor);
        }
    }
}
