/*
 * Holds the thumbnail grid's background color as an immutable Parcelable value. The Builder
 * constructor reads it from the style that the theme assigns to the thumbnail grid style
 * attribute, falling back to a black color resource. setBackgroundColor can override it, and
 * build() copies the color into a new instance.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

import com.pspdfkit.R;

import auto.parcel.AutoParcel;

/**
 * Configures the theme for the thumbnail grid view.
 */
@AutoParcel
public abstract class ThumbnailGridThemeConfiguration implements Parcelable {

    /** @return The background color of the thumbnail grid. */
    @ColorInt
    public abstract int getBackgroundColor();

    /**
     * Use this builder to create new instances.
     */
    public static class Builder {
        private static final int[] thumbnailGridStyleable = R.styleable.pspdf__ThumbnailGrid;
        private static final int thumbnailGridDefStyleAttr = R.attr.pspdf__thumbnailGridStyle;

        @ColorInt private int backgroundColor;

        public Builder(Context context) {
            // There is no AttributeSet and the default style resource is 0, so the color comes
            // only from the theme's thumbnail grid style or from the fallback.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(null, thumbnailGridStyleable, thumbnailGridDefStyleAttr, 0);
            Resources resources = context.getResources();

            backgroundColor = attributes.getColor(R.styleable.pspdf__ThumbnailGrid_pspdf__backgroundColor,
                    resources.getColor(R.color.pspdf__color_black));

            // The TypedArray is recycled only after the single read, because reading a recycled
            // array throws.
            attributes.recycle();
        }

        public Builder setBackgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }


        /**
         * AutoParcel's constructor takes the single background color property declared by the
         * abstract getter.
         */
        public ThumbnailGridThemeConfiguration build() {
            return new AutoParcel_ThumbnailGridThemeConfiguration(backgroundColor);
        }
    }
}
