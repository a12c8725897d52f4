/*
 * Wraps a single background color for a thumbnail grid theme in an immutable Parcelable value,
 * with equality, hashing and the Parcel round trip all based on that one int.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AutoParcel_ThumbnailGridThemeConfiguration extends ThumbnailGridThemeConfiguration {
    public static final Parcelable.Creator<AutoParcel_ThumbnailGridThemeConfiguration> CREATOR =
            new Creator<AutoParcel_ThumbnailGridThemeConfiguration>() {
                @Override
                @NonNull
                public AutoParcel_ThumbnailGridThemeConfiguration createFromParcel(
                        @NonNull Parcel in) {
                    return new AutoParcel_ThumbnailGridThemeConfiguration(in);
                }

                @Override
                @NonNull
                public AutoParcel_ThumbnailGridThemeConfiguration[] newArray(int size) {
                    return new AutoParcel_ThumbnailGridThemeConfiguration[size];
                }
            };

    private static final ClassLoader parcelClassLoader;

    static {
        parcelClassLoader = AutoParcel_ThumbnailGridThemeConfiguration.class.getClassLoader();
    }

    private final int backgroundColor;

    AutoParcel_ThumbnailGridThemeConfiguration(
            @ColorInt final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the color as a signed decimal, so opaque white 0xFFFFFFFF appears as -1.
        return "ThumbnailGridThemeConfiguration{"
                + "backgroundColor=" + backgroundColor + "}";
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Equal to any ThumbnailGridThemeConfiguration that reports the same background color,
        // even one of another subclass.
        if (obj == this) {
            return true;
        } else if (obj instanceof ThumbnailGridThemeConfiguration) {
            final ThumbnailGridThemeConfiguration that = (ThumbnailGridThemeConfiguration) obj;
            return (backgroundColor == that.getBackgroundColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With one field the result is simply 1000003 xor backgroundColor. For example, a color of
        // 0 hashes to 1000003, and 0xFFFFFFFF (-1) hashes to the bitwise complement of 1000003,
        // which is -1000004.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        return h;
    }

    /**
     * Reads the one value writeToParcel writes, boxed as Integer, and unboxes it for the main
     * constructor.
     */
    private AutoParcel_ThumbnailGridThemeConfiguration(@NonNull Parcel in) {
        this(
                (Integer) in.readValue(parcelClassLoader));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
    }
}
