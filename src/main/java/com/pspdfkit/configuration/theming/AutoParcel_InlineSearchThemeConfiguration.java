/*
 * Carries the full inline search theme, fourteen ints covering colors, a border width, two icon
 * resource ids and two search-related counts, as one immutable parcelable value. Values arrive
 * through the package-private constructor or through CREATOR, which reads all fourteen back in the
 * same order writeToParcel writes them. equals and hashCode walk the same fourteen fields in the
 * same order, so instances of this class that hold equal values hash alike.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

final class AutoParcel_InlineSearchThemeConfiguration extends InlineSearchThemeConfiguration {

    private final int backgroundColor;
    private final int borderColor;
    /**
     * borderWidth, startSearchChars and snippetLength are plain ints without a color or resource
     * annotation, but they are stored, compared, hashed and parceled exactly like the other
     * fields.
     */
    private final int borderWidth;
    private final int textColor;
    private final int hintTextColor;
    private final int navigationTextColor;
    private final int highlightBackgroundColor;
    private final int highlightBorderColor;
    /**
     * The two color-filter fields hold ARGB ints kept separate from the prevIcon and nextIcon
     * resource ids, so the icon and its tint can each be changed without touching the other.
     */
    private final int prevIconColorFilter;
    private final int nextIconColorFilter;
    private final int prevIcon;
    private final int nextIcon;
    private final int startSearchChars;
    private final int snippetLength;

    /**
     * All fourteen parameters are ints, so the compiler cannot catch two arguments passed in
     * swapped order. The order here must match the Parcel constructor's reads and any caller.
     */
    AutoParcel_InlineSearchThemeConfiguration(
            int backgroundColor,
            int borderColor,
            int borderWidth,
            int textColor,
            int hintTextColor,
            int navigationTextColor,
            int highlightBackgroundColor,
            int highlightBorderColor,
            int prevIconColorFilter,
            int nextIconColorFilter,
            int prevIcon,
            int nextIcon,
            int startSearchChars,
            int snippetLength) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.textColor = textColor;
        this.hintTextColor = hintTextColor;
        this.navigationTextColor = navigationTextColor;
        this.highlightBackgroundColor = highlightBackgroundColor;
        this.highlightBorderColor = highlightBorderColor;
        this.prevIconColorFilter = prevIconColorFilter;
        this.nextIconColorFilter = nextIconColorFilter;
        this.prevIcon = prevIcon;
        this.nextIcon = nextIcon;
        this.startSearchChars = startSearchChars;
        this.snippetLength = snippetLength;
    }

    @Override
    @ColorInt public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    @ColorInt public int getBorderColor() {
        return borderColor;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    @ColorInt public int getTextColor() {
        return textColor;
    }

    @Override
    @ColorInt public int getHintTextColor() {
        return hintTextColor;
    }

    @Override
    @ColorInt public int getNavigationTextColor() {
        return navigationTextColor;
    }

    @Override
    @ColorInt public int getHighlightBackgroundColor() {
        return highlightBackgroundColor;
    }

    @Override
    @ColorInt public int getHighlightBorderColor() {
        return highlightBorderColor;
    }

    @Override
    @ColorInt public int getPrevIconColorFilter() {
        return prevIconColorFilter;
    }

    @Override
    @ColorInt public int getNextIconColorFilter() {
        return nextIconColorFilter;
    }

    @Override
    @DrawableRes public int getPrevIcon() {
        return prevIcon;
    }

    @Override
    @DrawableRes public int getNextIcon() {
        return nextIcon;
    }

    @Override
    public int getStartSearchChars() {
        return startSearchChars;
    }

    @Override
    public int getSnippetLength() {
        return snippetLength;
    }

    @Override
    public String toString() {
        // Prints every field as a signed decimal, so colors such as opaque black, 0xFF000000, show
        // up as -16777216.
        return "InlineSearchThemeConfiguration{"
            + "backgroundColor=" + backgroundColor + ", "
            + "borderColor=" + borderColor + ", "
            + "borderWidth=" + borderWidth + ", "
            + "textColor=" + textColor + ", "
            + "hintTextColor=" + hintTextColor + ", "
            + "navigationTextColor=" + navigationTextColor + ", "
            + "highlightBackgroundColor=" + highlightBackgroundColor + ", "
            + "highlightBorderColor=" + highlightBorderColor + ", "
            + "prevIconColorFilter=" + prevIconColorFilter + ", "
            + "nextIconColorFilter=" + nextIconColorFilter + ", "
            + "prevIcon=" + prevIcon + ", "
            + "nextIcon=" + nextIcon + ", "
            + "startSearchChars=" + startSearchChars + ", "
            + "snippetLength=" + snippetLength
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Checks against the abstract type's getters, so another InlineSearchThemeConfiguration
        // implementation with the same fourteen values is equal. The comparison stops at the first
        // mismatch, and a null argument fails instanceof and returns false.
        if (o instanceof InlineSearchThemeConfiguration) {
            InlineSearchThemeConfiguration that = (InlineSearchThemeConfiguration) o;
            return (this.backgroundColor == that.getBackgroundColor())
                && (this.borderColor == that.getBorderColor())
                && (this.borderWidth == that.getBorderWidth())
                && (this.textColor == that.getTextColor())
                && (this.hintTextColor == that.getHintTextColor())
                && (this.navigationTextColor == that.getNavigationTextColor())
                && (this.highlightBackgroundColor == that.getHighlightBackgroundColor())
                && (this.highlightBorderColor == that.getHighlightBorderColor())
                && (this.prevIconColorFilter == that.getPrevIconColorFilter())
                && (this.nextIconColorFilter == that.getNextIconColorFilter())
                && (this.prevIcon == that.getPrevIcon())
                && (this.nextIcon == that.getNextIcon())
                && (this.startSearchChars == that.getStartSearchChars())
                && (this.snippetLength == that.getSnippetLength());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fourteen rounds of multiply by 1000003 then XOR fold the fields in declaration order,
        // with int overflow wrapping. For example, after the first round h is 1000003 XOR
        // backgroundColor.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        h *= 1000003;
        h ^= borderColor;
        h *= 1000003;
        h ^= borderWidth;
        h *= 1000003;
        h ^= textColor;
        h *= 1000003;
        h ^= hintTextColor;
        h *= 1000003;
        h ^= navigationTextColor;
        h *= 1000003;
        h ^= highlightBackgroundColor;
        h *= 1000003;
        h ^= highlightBorderColor;
        h *= 1000003;
        h ^= prevIconColorFilter;
        h *= 1000003;
        h ^= nextIconColorFilter;
        h *= 1000003;
        h ^= prevIcon;
        h *= 1000003;
        h ^= nextIcon;
        h *= 1000003;
        h ^= startSearchChars;
        h *= 1000003;
        h ^= snippetLength;
        return h;
    }

    /**
     * Reads fourteen boxed Integers in exactly the order writeToParcel writes them. Adding or
     * moving a field means changing the constructor, this reader and the writer together, or
     * values land in the wrong fields.
     */
    private AutoParcel_InlineSearchThemeConfiguration(Parcel in) {
        this(
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel layout, starting with backgroundColor and ending with
        // snippetLength.
        dest.writeValue(backgroundColor);
        dest.writeValue(borderColor);
        dest.writeValue(borderWidth);
        dest.writeValue(textColor);
        dest.writeValue(hintTextColor);
        dest.writeValue(navigationTextColor);
        dest.writeValue(highlightBackgroundColor);
        dest.writeValue(highlightBorderColor);
        dest.writeValue(prevIconColorFilter);
        dest.writeValue(nextIconColorFilter);
        dest.writeValue(prevIcon);
        dest.writeValue(nextIcon);
        dest.writeValue(startSearchChars);
        dest.writeValue(snippetLength);
    }

    /**
     * Android reads this static field by the name CREATOR to rebuild instances; newArray only
     * allocates an array of nulls.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AutoParcel_InlineSearchThemeConfiguration> CREATOR
        = new Parcelable.Creator<AutoParcel_InlineSearchThemeConfiguration>() {
        @Override
        public AutoParcel_InlineSearchThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_InlineSearchThemeConfiguration(in);
        }

        @Override
        public AutoParcel_InlineSearchThemeConfiguration[] newArray(int size) {
            return new AutoParcel_InlineSearchThemeConfiguration[size];
        }
    };

    /**
     * Declared after CREATOR but only read from createFromParcel, which runs once the class is
     * fully initialized.
     */
    private static final ClassLoader CL = AutoParcel_InlineSearchThemeConfiguration.class.getClassLoader();

    /**
     * Returns 0 because every field is a plain int, so no file descriptors are marshalled.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
