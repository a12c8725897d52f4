/*
 * Immutable Parcelable value holding three ints for an outline list theme: a background color, a
 * drawable resource id for item selection and a default text color. The constructor stores them,
 * the getters return them, and equals and hashCode compare all three. writeToParcel and the
 * private Parcel constructor write and read them in one fixed order, so an instance survives a
 * round trip through a Parcel.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AutoParcel_OutlineThemeConfiguration extends OutlineThemeConfiguration {
    public static final Parcelable.Creator<AutoParcel_OutlineThemeConfiguration> CREATOR =
            new Creator<AutoParcel_OutlineThemeConfiguration>() {
                @Override
                @NonNull
                public AutoParcel_OutlineThemeConfiguration createFromParcel(@NonNull Parcel in) {
                    return new AutoParcel_OutlineThemeConfiguration(in);
                }

                @Override
                @NonNull
                public AutoParcel_OutlineThemeConfiguration[] newArray(int size) {
                    return new AutoParcel_OutlineThemeConfiguration[size];
                }
            };

    private static final ClassLoader parcelClassLoader;

    static {
        parcelClassLoader = AutoParcel_OutlineThemeConfiguration.class.getClassLoader();
    }

    private final int backgroundColor;
    private final int listSelector;
    private final int defaultTextColor;

    /**
     * No validation: the annotations mark listSelector as a drawable id and the other two as
     * colors, but any int is stored as given.
     */
    AutoParcel_OutlineThemeConfiguration(
            @ColorInt final int backgroundColor,
            @DrawableRes final int listSelector,
            @ColorInt final int defaultTextColor) {
        this.backgroundColor = backgroundColor;
        this.listSelector = listSelector;
        this.defaultTextColor = defaultTextColor;
    }

    @Override
    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    @DrawableRes
    public int getListSelector() {
        return listSelector;
    }

    @Override
    @ColorInt
    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    @Override
    @NonNull
    public String toString() {
        return "OutlineThemeConfiguration{"
                + "backgroundColor=" + backgroundColor + ", "
                + "listSelector=" + listSelector + ", "
                + "defaultTextColor=" + defaultTextColor + "}";
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Accepts any OutlineThemeConfiguration and compares it through its getters, so an
        // equal-valued instance of another subclass is equal too; null fails instanceof.
        if (obj == this) {
            return true;
        } else if (obj instanceof OutlineThemeConfiguration) {
            final OutlineThemeConfiguration that = (OutlineThemeConfiguration) obj;
            return (backgroundColor == that.getBackgroundColor())
                    && (listSelector == that.getListSelector())
                    && (defaultTextColor == that.getDefaultTextColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and xors in one field, in the same order as equals, with
        // int overflow wrapping around. Example: with all three fields 0 the first step leaves h
        // at 1000003.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        h *= 1000003;
        h ^= listSelector;
        h *= 1000003;
        h ^= defaultTextColor;
        return h;
    }

    /**
     * Reads background color, list selector and default text color in the order writeToParcel
     * writes them; swapping any two would compile and silently mix them up.
     */
    private AutoParcel_OutlineThemeConfiguration(@NonNull Parcel in) {
        this(
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader),
                (Integer) in.readValue(parcelClassLoader));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
        dest.writeValue(listSelector);
        dest.writeValue(defaultTextColor);
    }
}
