/*
 * Defines the document area's theme value, a single background color, plus a Builder that seeds
 * that color from the current theme. Callers can override the color before build creates the
 * Parcelable instance.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.pspdfkit.R;

import auto.parcel.AutoParcel;

@AutoParcel
public abstract class DocumentThemeConfiguration implements Parcelable {

    @ColorInt
    public abstract int getBackgroundColor();

    public static class Builder {

        private static final int[] styleableAttrs = R.styleable.pspdf__Document;
        private static final int defStyleAttr = R.attr.pspdf__documentStyle;

        @ColorInt
        private int backgroundColor;

        /**
         * Resolves the color from the style referenced by the pspdf__documentStyle theme
         * attribute. With no AttributeSet and default style resource 0, only that theme style is
         * consulted, and the gray-light color resource is used when the attribute is absent.
         */
        public Builder(@NonNull final Context context) {
            TypedArray attrs = context.getTheme().obtainStyledAttributes(
                    null, styleableAttrs, defStyleAttr, 0);
            Resources resources = context.getResources();

            backgroundColor = attrs.getColor(R.styleable.pspdf__Document_pspdf__backgroundColor,
                    resources.getColor(R.color.pspdf__color_gray_light));

            // Returns the TypedArray for reuse, so every read must happen before this line; a
            // recycled array must not be touched again.
            attrs.recycle();
        }

        public Builder setBackgroundColor(@ColorInt final int val) {
            backgroundColor = val;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current color, so one builder can
         * produce several configurations.
         */
        public DocumentThemeConfiguration build() {
            return new AutoParcel_DocumentThemeConfiguration(backgroundColor);
        }
    }
}
