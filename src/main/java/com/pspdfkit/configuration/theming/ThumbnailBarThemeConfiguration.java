/*
 * Holds the thumbnail bar's background color, thumbnail pixel size and border color as an
 * immutable Parcelable value. The Builder constructor reads them from the style the theme assigns
 * to the thumbnail bar style attribute, using resource fallbacks. Width and height go through
 * setters that reject values below 1, so every built instance has positive sizes whichever way
 * they were supplied. build() then copies the four fields into a new instance.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;

import com.pspdfkit.R;

import auto.parcel.AutoParcel;

/**
 * Configures the theme for the thumbnail bar view.
 */
@AutoParcel
public abstract class ThumbnailBarThemeConfiguration implements Parcelable {

    /** @return The background color of the thumbnail bar. */
    @ColorInt
    public abstract int getBackgroundColor();

    /** @return The width of the screen scaled thumbnails. */
    @IntRange(from = 1)
    public abstract int getThumbnailWidth();

    /** @return The height of the screen scaled thumbnails. */
    @IntRange(from = 1)
    public abstract int getThumbnailHeight();

    /** @return The border color of the thumbnails. */
    @ColorInt
    public abstract int getThumbnailBorderColor();

    /**
     * Use this builder to create new instances.
     */
    public static class Builder {
        private static final int[] thumbnailBarStyleable = R.styleable.pspdf__ThumbnailBar;
        private static final int thumbnailBarDefStyleAttr = R.attr.pspdf__thumbnailBarStyle;

        @ColorInt private int backgroundColor;
        @IntRange(from = 1) private int thumbnailWidth;
        @IntRange(from = 1) private int thumbnailHeight;
        @ColorInt private int thumbnailBorderColor;

        public Builder(Context context) {
            // There is no AttributeSet and the default style resource is 0, so values come only
            // from the theme's thumbnail bar style. Attributes that style doesn't set use the
            // resource given as the second argument.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(null, thumbnailBarStyleable, thumbnailBarDefStyleAttr, 0);
            Resources resources = context.getResources();

            // The fallback color resource is resolved before getColor runs, even when the theme
            // supplies a color.
            backgroundColor = attributes.getColor(R.styleable.pspdf__ThumbnailBar_pspdf__backgroundColor,
                    resources.getColor(R.color.pspdf__color));

            // Set through the setters so the themed sizes are validated too.
            setThumbnailWidth(attributes.getDimensionPixelSize(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailWidth,
                    resources.getDimensionPixelSize(R.dimen.pspdf__thumbnail_width)));

            // getDimensionPixelSize converts the themed dimension to whole pixels.
            setThumbnailHeight(attributes.getDimensionPixelSize(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailHeight,
                    resources.getDimensionPixelSize(R.dimen.pspdf__thumbnail_height)));

            // The border fallback is the platform's black color resource, not one of this
            // library's colors.
            thumbnailBorderColor = attributes.getColor(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailBorderColor,
                    resources.getColor(android.R.color.black));

            // This must follow every read; reading a recycled TypedArray throws.
            attributes.recycle();
        }

        public Builder setBackgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setThumbnailWidth(@IntRange(from = 1) int width) {
            if (width <= 0) {
                throw new IllegalArgumentException("Thumbnail width has to be larger than 0.");
            }
            thumbnailWidth = width;
            return this;
        }

        /**
         * This is the same rule as for width: a height of 0 throws, and a height of 1 or more is
         * stored.
         */
        public Builder setThumbnailHeight(@IntRange(from = 1) int height) {
            if (height <= 0) {
                throw new IllegalArgumentException("Thumbnail height has to be larger than 0.");
            }
            thumbnailHeight = height;
            return this;
        }

        public Builder setThumbnailBorderColor(@ColorInt int color) {
            thumbnailBorderColor = color;
            return this;
        }

        /**
         * Arguments follow the getter declaration order that AutoParcel uses for its constructor.
         * Width and height are adjacent ints, so swapping them would compile without error.
         */
        public ThumbnailBarThemeConfiguration build() {
            return new AutoParcel_ThumbnailBarThemeConfiguration(backgroundColor, thumbnailWidth, thumbnailHeight, thumbnailBorderColor);
        }
    }
}
