/*
 * Declares an inline search theme as an abstract Parcelable with fourteen int getters, and
 * provides a Builder that fills them. The Builder's constructor reads each value from the theme
 * style referenced by pspdf__inlineSearchStyle. When an attribute is missing it falls back to a
 * color, dimension or drawable resource, or to a fixed number. Setters then overwrite individual
 * values and return the builder for chaining, and build passes all fourteen values to
 * AutoParcel_InlineSearchThemeConfiguration.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.pspdfkit.R;

import auto.parcel.AutoParcel;

@AutoParcel
public abstract class InlineSearchThemeConfiguration implements Parcelable {

    @ColorInt
    public abstract int getBackgroundColor();

    @ColorInt
    public abstract int getBorderColor();

    /**
     * A size in pixels, not a color; the Builder reads it with getDimensionPixelSize.
     */
    public abstract int getBorderWidth();

    @ColorInt
    public abstract int getTextColor();

    @ColorInt
    public abstract int getHintTextColor();

    @ColorInt
    public abstract int getNavigationTextColor();

    @ColorInt
    public abstract int getHighlightBackgroundColor();

    @ColorInt
    public abstract int getHighlightBorderColor();

    /**
     * Colors paired with the previous and next icons, kept separate from the drawable resource ids
     * returned by getPrevIcon and getNextIcon.
     */
    @ColorInt
    public abstract int getPrevIconColorFilter();

    @ColorInt
    public abstract int getNextIconColorFilter();

    @DrawableRes
    public abstract int getPrevIcon();

    @DrawableRes
    public abstract int getNextIcon();

    /**
     * Plain counts rather than colors; the Builder defaults them to 2 and 80 when the theme leaves
     * them unset.
     */
    public abstract int getStartSearchChars();

    public abstract int getSnippetLength();

    public static class Builder {

        private static final int[] styleableAttrs = R.styleable.pspdf__SearchViewInline;
        private static final int defStyleAttr = R.attr.pspdf__inlineSearchStyle;

        /**
         * Each field starts from the theme in the constructor and is replaced only by its own
         * setter; the values are copied out only when build is called.
         */
        @ColorInt
        private int backgroundColor;
        @ColorInt
        private int borderColor;
        private int borderWidth;
        @ColorInt
        private int textColor;
        @ColorInt
        private int hintTextColor;
        @ColorInt
        private int navigationTextColor;
        @ColorInt
        private int highlightBackgroundColor;
        @ColorInt
        private int highlightBorderColor;
        @ColorInt
        private int prevIconColorFilter;
        @ColorInt
        private int nextIconColorFilter;

        @DrawableRes
        private int prevIcon;
        @DrawableRes
        private int nextIcon;

        private int startSearchChars;
        private int snippetLength;

        /**
         * Reads every attribute from the style that the pspdf__inlineSearchStyle theme attribute
         * points to. With a null AttributeSet and default style resource 0, a missing attribute
         * falls back to the second argument of each get call.
         */
        public Builder(@NonNull final Context context) {
            TypedArray attrs = context.getTheme().obtainStyledAttributes(
                    null, styleableAttrs, defStyleAttr, 0);
            Resources resources = context.getResources();

            // Falls back to the platform transparent color rather than one of the library's own
            // colors.
            backgroundColor = attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__backgroundColor,
                    resources.getColor(android.R.color.transparent));

            borderColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__borderColor,
                            resources.getColor(R.color.pspdf__color_white));

            // getDimensionPixelSize converts the dimension attribute to whole pixels for the
            // current display, and the fallback dimension resource is converted the same way.
            borderWidth =
                    attrs.getDimensionPixelSize(R.styleable.pspdf__SearchViewInline_pspdf__borderWidth,
                            resources.getDimensionPixelSize(R.dimen.pspdf__inline_search_border_width));

            textColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__textColor,
                            resources.getColor(R.color.pspdf__color_white));

            hintTextColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__hintTextColor,
                            resources.getColor(R.color.pspdf__color_white));

            navigationTextColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__navigationTextColor,
                            resources.getColor(R.color.pspdf__color_white));

            highlightBackgroundColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__highlightBackgroundColor,
                            resources.getColor(R.color.pspdf__color_highlight));

            highlightBorderColor =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__highlightBorderColor,
                            resources.getColor(R.color.pspdf__color_black));

            prevIconColorFilter =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__prevIconColorFilter,
                            resources.getColor(R.color.pspdf__color_white));

            nextIconColorFilter =
                    attrs.getColor(R.styleable.pspdf__SearchViewInline_pspdf__nextIconColorFilter,
                            resources.getColor(R.color.pspdf__color_white));
            // Icons are kept as resource ids, not loaded drawables; getResourceId returns the
            // fallback chevron drawable id when the attribute is missing.
            prevIcon =
                    attrs.getResourceId(R.styleable.pspdf__SearchViewInline_pspdf__prevIconDrawable,
                            R.drawable.pspdf__ic_chevron_left_white);

            nextIcon =
                    attrs.getResourceId(R.styleable.pspdf__SearchViewInline_pspdf__nextIconDrawable,
                            R.drawable.pspdf__ic_chevron_right_white);

            // Fixed numeric defaults: startSearchChars is 2 and snippetLength is 80 when the style
            // defines neither attribute.
            startSearchChars = attrs.getInt(R.styleable.pspdf__SearchViewInline_pspdf__startSearchChars, 2);
            snippetLength = attrs.getInt(R.styleable.pspdf__SearchViewInline_pspdf__snippetLength, 80);

            // Must come after the last read above, because the TypedArray is returned for reuse
            // and must not be read after recycling.
            attrs.recycle();
        }

        /**
         * Like every setter here, this overwrites the theme-derived value without any check and
         * returns this, so calls can be chained before build.
         */
        public InlineSearchThemeConfiguration.Builder setBackgroundColor(@ColorInt final int val) {
            backgroundColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setBorderColor(@ColorInt final int val) {
            borderColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setBorderWidth(final int val) {
            borderWidth = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setTextColor(@ColorInt final int val) {
            textColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setHintTextColor(@ColorInt final int val) {
            hintTextColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setNavigationTextColor(@ColorInt final int val) {
            navigationTextColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setHighlightBackgroundColor(@ColorInt final int val) {
            highlightBackgroundColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setHighlightBorderColor(@ColorInt final int val) {
            highlightBorderColor = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setPrevIconColorFilter(@ColorInt final int val) {
            prevIconColorFilter = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setNextIconColorFilter(@ColorInt final int val) {
            nextIconColorFilter = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setPrevIcon(@DrawableRes final int val) {
            prevIcon = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setNextIcon(@DrawableRes final int val) {
            nextIcon = val;
            return this;
        }

        /**
         * Any int is accepted, including zero or a negative value; nothing in the builder enforces
         * a minimum.
         */
        public InlineSearchThemeConfiguration.Builder setStartSearchChars(final int val) {
            startSearchChars = val;
            return this;
        }

        public InlineSearchThemeConfiguration.Builder setSnippetLength(final int val) {
            snippetLength = val;
            return this;
        }

        /**
         * Passes the arguments in the order the abstract getters are declared. Because all
         * fourteen are ints, swapping two would compile and silently exchange their values. Each
         * call creates a new instance, so the builder can be reused.
         */
        public InlineSearchThemeConfiguration build() {
            return new AutoParcel_InlineSearchThemeConfiguration(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    textColor,
                    hintTextColor,
                    navigationTextColor,
                    highlightBackgroundColor,
                    highlightBorderColor,
                    prevIconColorFilter,
                    nextIconColorFilter,
                    prevIcon,
                    nextIcon,
                    startSearchChars,
                    snippetLength);
        }
    }
}
