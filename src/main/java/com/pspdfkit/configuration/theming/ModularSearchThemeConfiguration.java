/*
 * Holds the colors, list selector and search limits for the modular search view as an immutable
 * Parcelable value. The Builder constructor reads every value from the style that the current
 * theme assigns to the modular search style attribute, and falls back to fixed color resources or
 * numbers where that style sets nothing. Setters then override single values, and build() copies
 * all fourteen fields into a new instance. Because the fields are primitives, later setter calls
 * on the same Builder don't change instances that were already built.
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
 * Configures the theme for the search view.
 */
@AutoParcel
public abstract class ModularSearchThemeConfiguration implements Parcelable {

    /** @return The background color. */
    @ColorInt
    public abstract int getBackgroundColor();

    /** @return The color for the text in the input field. */
    @ColorInt
    public abstract int getInputFieldTextColor();

    /** @return The color for the hint in the input field. */
    @ColorInt
    public abstract int getInputFieldHintColor();

    /** @return The background color for the input field. */
    @ColorInt
    public abstract int getInputFieldBackgroundColor();

    /** @return The color of the separator between list items. */
    @ColorInt
    public abstract int getSeparatorColor();

    /** @return The background color for a list item. */
    @ColorInt
    public abstract int getListItemBackgroundColor();

    /** @return The title color for a list item. */
    @ColorInt
    public abstract int getListItemTitleColor();

    /** @return The subtitle color for a list item. */
    @ColorInt
    public abstract int getListItemSubtitleColor();

    /** @return The highlight selector for a list item. */
    @DrawableRes
    public abstract int getListSelector();

    /** @return The background color for highlighted text. */
    @ColorInt
    public abstract int getHighlightBackgroundColor();

    /** @return The color for highlighted text. */
    @ColorInt
    public abstract int getHighlightTextColor();

    /** @return The border color of highlighted text. */
    @ColorInt
    public abstract int getHighlightBorderColor();

    /** @return The number of characters required to trigger the search. */
    public abstract int getStartSearchChars();

    /** @return The length of the text before and after the search term. */
    public abstract int getSnippetLength();

    /**
     * Use this builder to create new instances.
     */
    public static class Builder {
        /**
         * The R.styleable index constants read below are positions inside this array, so they are
         * only valid with this styleable. The default style attribute names the theme entry whose
         * style supplies the values.
         */
        private static final int[] searchViewStyleable = R.styleable.pspdf__SearchViewModular;
        private static final int searchViewDefStyleAttr = R.attr.pspdf__modularSearchStyle;

        /**
         * These are working values: the constructor seeds them from the theme and the setters
         * overwrite them. Colors are packed ARGB ints, and none of the fields is range-checked.
         */
        @ColorInt private int backgroundColor;
        @ColorInt private int inputFieldTextColor;
        @ColorInt private int inputFieldHintColor;
        @ColorInt private int inputFieldBackgroundColor;
        @ColorInt private int separatorColor;
        @ColorInt private int listItemBackgroundColor;
        @ColorInt private int listItemTitleColor;
        @ColorInt private int listItemSubtitleColor;
        @DrawableRes private int listSelector;
        @ColorInt private int highlightBackgroundColor;
        @ColorInt private int highlightTextColor;
        @ColorInt private int highlightBorderColor;
        private int startSearchChars;
        private int snippetLength;

        public Builder(Context context) {
            // The AttributeSet is null and the default style resource is 0, so values come only
            // from the style the theme links to the default style attribute. An attribute that
            // this style doesn't set takes the second argument of the getter that reads it.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(null, searchViewStyleable, searchViewDefStyleAttr, 0);
            Resources resources = context.getResources();

            // Java evaluates the fallback argument before getColor runs, so each default color
            // resource is looked up even when the theme already supplies a value.
            backgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__backgroundColor,
                    resources.getColor(R.color.pspdf__color_white));

            inputFieldTextColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldTextColor,
                    resources.getColor(R.color.pspdf__color_gray_dark));

            inputFieldHintColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldHintColor,
                    resources.getColor(R.color.pspdf__color_gray));

            inputFieldBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldBackgroundColor,
                    resources.getColor(android.R.color.transparent));

            separatorColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__separatorColor,
                    resources.getColor(R.color.pspdf__color_gray_light));

            // getResourceId returns the given 0 when the theme names no selector, so 0 here means
            // no drawable resource was chosen. No resource-backed default exists for this value.
            listSelector = attributes.getResourceId(R.styleable.pspdf__SearchViewModular_pspdf__listItemSelector, 0);

            listItemBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemBackgroundColor,
                    resources.getColor(android.R.color.transparent));

            listItemTitleColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemTitleColor,
                    resources.getColor(R.color.pspdf__color_gray));

            listItemSubtitleColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemSubtitleColor,
                    resources.getColor(R.color.pspdf__color_gray_dark));

            highlightBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightBackgroundColor,
                    resources.getColor(R.color.pspdf__color_highlight));

            highlightTextColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightTextColor,
                    resources.getColor(R.color.pspdf__color_black));

            highlightBorderColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightBorderColor,
                    resources.getColor(R.color.pspdf__color_black));

            // If the theme leaves them out, the start threshold is 2 characters and the snippet
            // length is 80. Themed integers replace these defaults exactly as written, with no
            // bounds applied.
            startSearchChars = attributes.getInt(R.styleable.pspdf__SearchViewModular_pspdf__startSearchChars, 2);

            snippetLength = attributes.getInt(R.styleable.pspdf__SearchViewModular_pspdf__snippetLength, 80);

            // Recycling hands the TypedArray back for reuse, so it must come after the last read;
            // reading a recycled array throws.
            attributes.recycle();
        }

        /**
         * Each setter only stores its argument and returns this, so calls can be chained before
         * build().
         */
        public Builder setBackgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setInputFieldTextColor(@ColorInt int color) {
            inputFieldTextColor = color;
            return this;
        }

        public Builder setInputFieldHintColor(@ColorInt int color) {
            inputFieldHintColor = color;
            return this;
        }

        public Builder setInputFieldBackgroundColor(@ColorInt int color) {
            inputFieldBackgroundColor = color;
            return this;
        }

        public Builder setSeparatorColor(@ColorInt int color) {
            separatorColor = color;
            return this;
        }

        public Builder setListItemBackgroundColor(@ColorInt int color) {
            listItemBackgroundColor = color;
            return this;
        }

        public Builder setListItemTitleColor(@ColorInt int color) {
            listItemTitleColor = color;
            return this;
        }

        public Builder setListItemSubtitleColor(@ColorInt int color) {
            listItemSubtitleColor = color;
            return this;
        }

        public Builder setListSelector(@DrawableRes int res) {
            listSelector = res;
            return this;
        }

        public Builder setHighlightBackgroundColor(@ColorInt int color) {
            highlightBackgroundColor = color;
            return this;
        }

        public Builder setHighlightTextColor(@ColorInt int color) {
            highlightTextColor = color;
            return this;
        }

        public Builder setHighlightBorderColor(@ColorInt int color) {
            highlightBorderColor = color;
            return this;
        }

        /**
         * No lower bound is enforced, so 0 or a negative count is stored exactly as given.
         */
        public Builder setStartSearchChars(int numChars) {
            startSearchChars = numChars;
            return this;
        }

        public Builder setSnippetLength(int length) {
            snippetLength = length;
            return this;
        }

        /**
         * AutoParcel builds the implementing class's constructor from the abstract getters in the
         * order they are declared. These arguments must therefore follow that order. All of them
         * are ints, so a swap would still compile and would silently mix up values.
         */
        public ModularSearchThemeConfiguration build() {
            return new AutoParcel_ModularSearchThemeConfiguration(backgroundColor,
                    inputFieldTextColor, inputFieldHintColor, inputFieldBackgroundColor, separatorColor,
                    listItemBackgroundColor, listItemTitleColor, listItemSubtitleColor, listSelector,
                    highlightBackgroundColor, highlightTextColor, highlightBorderColor,
                    startSearchChars, snippetLength);
        }
    }
}
