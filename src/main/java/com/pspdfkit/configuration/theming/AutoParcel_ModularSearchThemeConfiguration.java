/*
 * Holds the fourteen int settings of a search view theme (twelve colors, one drawable resource id
 * for list item selection, and two counts) as an immutable value that can travel in a Parcel.
 * Values enter through the package-private constructor and are read back through the overridden
 * getters. equals and hashCode compare every field. writeToParcel and the private Parcel
 * constructor form a pair: the first writes each field in declaration order and the second reads
 * them back in that same order when CREATOR rebuilds an instance.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AutoParcel_ModularSearchThemeConfiguration extends ModularSearchThemeConfiguration {
    /**
     * Android looks up this public static field by name when rebuilding the object from a Parcel.
     * createFromParcel delegates to the private Parcel constructor, and newArray only allocates an
     * array of nulls of the given size.
     */
    public static final Parcelable.Creator<AutoParcel_ModularSearchThemeConfiguration> CREATOR =
            new Creator<AutoParcel_ModularSearchThemeConfiguration>() {
                @Override
                @NonNull
                public AutoParcel_ModularSearchThemeConfiguration createFromParcel(
                        @NonNull Parcel in) {
                    return new AutoParcel_ModularSearchThemeConfiguration(in);
                }

                @Override
                @NonNull
                public AutoParcel_ModularSearchThemeConfiguration[] newArray(int size) {
                    return new AutoParcel_ModularSearchThemeConfiguration[size];
                }
            };

    /**
     * Class loader passed to every Parcel.readValue call; it is resolved once in the static block,
     * so all instances share it.
     */
    private static final ClassLoader parcelClassLoader;

    static {
        parcelClassLoader = AutoParcel_ModularSearchThemeConfiguration.class.getClassLoader();
    }

    /**
     * All fields are final and set only in the constructor, so an instance never changes after
     * creation.
     */
    private final int backgroundColor;
    private final int inputFieldTextColor;
    private final int inputFieldHintColor;
    private final int inputFieldBackgroundColor;
    private final int separatorColor;
    private final int listItemBackgroundColor;
    private final int listItemTitleColor;
    private final int listItemSubtitleColor;
    /**
     * A drawable resource id, not a color, even though it sits among the colors; equals and
     * hashCode still treat it as a plain int.
     */
    private final int listSelector;
    private final int highlightBackgroundColor;
    private final int highlightTextColor;
    private final int highlightBorderColor;
    /**
     * The two counts here are not colors and carry no range check; any int, including zero or a
     * negative value, is stored unchanged.
     */
    private final int startSearchChars;
    private final int snippetLength;

    AutoParcel_ModularSearchThemeConfiguration(
            @ColorInt final int backgroundColor,
            @ColorInt final int inputFieldTextColor,
            @ColorInt final int inputFieldHintColor,
            @ColorInt final int inputFieldBackgroundColor,
            @ColorInt final int separatorColor,
            @ColorInt final int listItemBackgroundColor,
            @ColorInt final int listItemTitleColor,
            @ColorInt final int listItemSubtitleColor,
            @DrawableRes final int listSelector,
            @ColorInt final int highlightBackgroundColor,
            @ColorInt final int highlightTextColor,
            @ColorInt final int highlightBorderColor,
            final int startSearchChars,
            final int snippetLength
    ) {
        this.backgroundColor = backgroundColor;
        this.inputFieldTextColor = inputFieldTextColor;
        this.inputFieldHintColor = inputFieldHintColor;
        this.inputFieldBackgroundColor = inputFieldBackgroundColor;
        this.separatorColor = separatorColor;
        this.listItemBackgroundColor = listItemBackgroundColor;
        this.listItemTitleColor = listItemTitleColor;
        this.listItemSubtitleColor = listItemSubtitleColor;
        this.listSelector = listSelector;
        this.highlightBackgroundColor = highlightBackgroundColor;
        this.highlightTextColor = highlightTextColor;
        this.highlightBorderColor = highlightBorderColor;
        this.startSearchChars = startSearchChars;
        this.snippetLength = snippetLength;
    }

    @Override
    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    @ColorInt
    public int getInputFieldTextColor() {
        return inputFieldTextColor;
    }

    @Override
    @ColorInt
    public int getInputFieldHintColor() {
        return inputFieldHintColor;
    }

    @Override
    @ColorInt
    public int getInputFieldBackgroundColor() {
        return inputFieldBackgroundColor;
    }

    @Override
    @ColorInt
    public int getSeparatorColor() {
        return separatorColor;
    }

    @Override
    @ColorInt
    public int getListItemBackgroundColor() {
        return listItemBackgroundColor;
    }

    @Override
    @ColorInt
    public int getListItemTitleColor() {
        return listItemTitleColor;
    }

    @Override
    @ColorInt
    public int getListItemSubtitleColor() {
        return listItemSubtitleColor;
    }

    @Override
    @DrawableRes
    public int getListSelector() {
        return listSelector;
    }

    @Override
    @ColorInt
    public int getHighlightBackgroundColor() {
        return highlightBackgroundColor;
    }

    @Override
    @ColorInt
    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    @Override
    @ColorInt
    public int getHighlightBorderColor() {
        return highlightBorderColor;
    }

    @Override
    public int getStartSearchChars() {
        return startSearchChars;
    }

    @Override
    public int getSnippetLength() {
        return snippetLength;
    }

    /**
     * Prints the raw ints, so colors appear as signed decimal numbers: an opaque black such as
     * 0xFF000000 shows as -16777216.
     */
    @Override
    @NonNull
    public String toString() {
        return "ModularSearchThemeConfiguration{"
                + "backgroundColor=" + backgroundColor + ", "
                + "inputFieldTextColor=" + inputFieldTextColor + ", "
                + "inputFieldHintColor=" + inputFieldHintColor + ", "
                + "inputFieldBackgroundColor=" + inputFieldBackgroundColor + ", "
                + "separatorColor=" + separatorColor + ", "
                + "listItemBackgroundColor=" + listItemBackgroundColor + ", "
                + "listItemTitleColor=" + listItemTitleColor + ", "
                + "listItemSubtitleColor=" + listItemSubtitleColor + ", "
                + "listSelector=" + listSelector + ", "
                + "highlightBackgroundColor=" + highlightBackgroundColor + ", "
                + "highlightTextColor=" + highlightTextColor + ", "
                + "highlightBorderColor=" + highlightBorderColor + ", "
                + "startSearchChars=" + startSearchChars + ", "
                + "snippetLength=" + snippetLength + "}";
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // After the identity shortcut, any ModularSearchThemeConfiguration, not only this class,
        // is compared through its getters. Another implementation with the same fourteen values
        // therefore counts as equal. Null fails the instanceof test and yields false.
        if (obj == this) {
            return true;
        } else if (obj instanceof ModularSearchThemeConfiguration) {
            final ModularSearchThemeConfiguration that = (ModularSearchThemeConfiguration) obj;
            return (backgroundColor == that.getBackgroundColor())
                    && (inputFieldTextColor == that.getInputFieldTextColor())
                    && (inputFieldHintColor == that.getInputFieldHintColor())
                    && (inputFieldBackgroundColor == that.getInputFieldBackgroundColor())
                    && (separatorColor == that.getSeparatorColor())
                    && (listItemBackgroundColor == that.getListItemBackgroundColor())
                    && (listItemTitleColor == that.getListItemTitleColor())
                    && (listItemSubtitleColor == that.getListItemSubtitleColor())
                    && (listSelector == that.getListSelector())
                    && (highlightBackgroundColor == that.getHighlightBackgroundColor())
                    && (highlightTextColor == that.getHighlightTextColor())
                    && (highlightBorderColor == that.getHighlightBorderColor())
                    && (startSearchChars == that.getStartSearchChars())
                    && (snippetLength == that.getSnippetLength());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Runs through the fields in the same order as equals, multiplying the running value by
        // 1000003 and then xor-ing in the next field, with int overflow wrapping around. Example
        // first step: 1 * 1000003 = 1000003 (0xF4243), and xor with a backgroundColor of
        // 0xFF000000 gives 0xFF0F4243 before the next multiply. Equal field values always give
        // equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        h *= 1000003;
        h ^= inputFieldTextColor;
        h *= 1000003;
        h ^= inputFieldHintColor;
        h *= 1000003;
        h ^= inputFieldBackgroundColor;
        h *= 1000003;
        h ^= separatorColor;
        h *= 1000003;
        h ^= listItemBackgroundColor;
        h *= 1000003;
        h ^= listItemTitleColor;
        h *= 1000003;
        h ^= listItemSubtitleColor;
        h *= 1000003;
        h ^= listSelector;
        h *= 1000003;
        h ^= highlightBackgroundColor;
        h *= 1000003;
        h ^= highlightTextColor;
        h *= 1000003;
        h ^= highlightBorderColor;
        h *= 1000003;
        h ^= startSearchChars;
        h *= 1000003;
        h ^= snippetLength;
        return h;
    }

    /**
     * Rebuilds an instance for CREATOR by reading fourteen values in exactly the order
     * writeToParcel wrote them and passing them to the main constructor; each Integer is unboxed
     * to int at the call. Because every field has the same type, reordering either side would
     * compile and silently swap fields.
     */
    private AutoParcel_ModularSearchThemeConfiguration(@NonNull Parcel in) {
        this(
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader)
        );
    }

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each int is boxed to Integer, so writeValue stores a type tag before the value, and the
     * Parcel constructor relies on that tag when it reads with readValue. flags is not consulted.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
        dest.writeValue(inputFieldTextColor);
        dest.writeValue(inputFieldHintColor);
        dest.writeValue(inputFieldBackgroundColor);
        dest.writeValue(separatorColor);
        dest.writeValue(listItemBackgroundColor);
        dest.writeValue(listItemTitleColor);
        dest.writeValue(listItemSubtitleColor);
        dest.writeValue(listSelector);
        dest.writeValue(highlightBackgroundColor);
        dest.writeValue(highlightTextColor);
        dest.writeValue(highlightBorderColor);
        dest.writeValue(startSearchChars);
        dest.writeValue(snippetLength);
    }
}
