/*
 * Holds the outline view's background color, item selector and default title color as an immutable
 * Parcelable value. The Builder constructor reads them from the style that the theme assigns to
 * the outline view style attribute, and uses the fallbacks below where that style is silent. The
 * setters override values, and build() copies the three fields into a new instance.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.pspdfkit.R;

import auto.parcel.AutoParcel;

/**
 * Configures the theme for the outline view.
 */
@AutoParcel
public abstract class OutlineThemeConfiguration implements Parcelable {

    /** @return The background color of the outline list view. */
    @ColorInt
    public abstract int getBackgroundColor();

    /** @return The specified drawable as the selector of the current item. */
    @DrawableRes
    public abstract int getListSelector();

    /** @return The default color for outline titles. */
    @ColorInt
    public abstract int getDefaultTextColor();

    /**
     * Use this builder to create new instances.
     */
    public static class Builder {
        /**
         * The R.styleable index constants read in the constructor are positions inside this array.
         */
        private static final int[] outlineViewStyleable = R.styleable.pspdf__OutlineView;
        private static final int outlineViewDefStyleAttr = R.attr.pspdf__outlineViewStyle;

        @ColorInt private int backgroundColor;
        @DrawableRes private int listSelector;
        @ColorInt private int defaultTextColor;

        public Builder(Context context) {
            // There is no AttributeSet and the default style resource is 0, so the only source of
            // values is the theme's outline view style.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(null, outlineViewStyleable, outlineViewDefStyleAttr, 0);
            Resources resources = context.getResources();

            backgroundColor = attributes.getColor(R.styleable.pspdf__OutlineView_pspdf__backgroundColor,
                    resources.getColor(R.color.pspdf__color_white));

            // A theme without a selector leaves this at 0, meaning no drawable resource. Unlike
            // the two colors, it has no resource default.
            listSelector = attributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__listItemSelector, 0);

            defaultTextColor = attributes.getColor(R.styleable.pspdf__OutlineView_pspdf__defaultTextColor,
                    resources.getColor(R.color.pspdf__color_black));

            attributes.recycle();
        }

        public Builder setBackgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setListSelector(@DrawableRes int selector) {
            listSelector = selector;
            return this;
        }

        public Builder setDefaultTextColor(@ColorInt int color) {
            defaultTextColor = color;
            return this;
        }

        /**
         * Arguments follow the declaration order of the abstract getters, because AutoParcel's
         * constructor takes properties in that order.
         */
        public OutlineThemeConfiguration build() {
            return new AutoParcel_OutlineThemeConfiguration(backgroundColor, listSelector, defaultTextColor);
        }
    }
}
