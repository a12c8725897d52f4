/*
 * Immutable Parcelable value holding a thumbnail bar theme: a background color, thumbnail width
 * and height, and a thumbnail border color. Values enter through the package-private constructor
 * and leave through the getters. equals and hashCode use all four fields. writeToParcel pairs with
 * the private Parcel constructor, writing and reading the fields in the same order.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AutoParcel_ThumbnailBarThemeConfiguration extends ThumbnailBarThemeConfiguration {
    public static final Parcelable.Creator<AutoParcel_ThumbnailBarThemeConfiguration> CREATOR =
            new Creator<AutoParcel_ThumbnailBarThemeConfiguration>() {
                @Override
                @NonNull
                public AutoParcel_ThumbnailBarThemeConfiguration createFromParcel(
                        @NonNull Parcel in) {
                    return new AutoParcel_ThumbnailBarThemeConfiguration(in);
                }

                @Override
                @NonNull
                public AutoParcel_ThumbnailBarThemeConfiguration[] newArray(int size) {
                    return new AutoParcel_ThumbnailBarThemeConfiguration[size];
                }
            };

    private static final ClassLoader parcelClassLoader;

    static {
        parcelClassLoader = AutoParcel_ThumbnailBarThemeConfiguration.class.getClassLoader();
    }

    private final int backgroundColor;
    private final int thumbnailWidth;
    private final int thumbnailHeight;
    private final int thumbnailBorderColor;

    AutoParcel_ThumbnailBarThemeConfiguration(
            @ColorInt final int backgroundColor,
            @IntRange(from = 1) final int thumbnailWidth,
            @IntRange(from = 1) final int thumbnailHeight,
            @ColorInt final int thumbnailBorderColor) {
        this.backgroundColor = backgroundColor;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.thumbnailBorderColor = thumbnailBorderColor;
    }

    @Override
    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Declares the same lower bound of 1 as the constructor parameter, which holds only if the
     * value passed in respected it.
     */
    @Override
    @IntRange(from = 1)
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    @Override
    @IntRange(from = 1)
    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    @Override
    @ColorInt
    public int getThumbnailBorderColor() {
        return thumbnailBorderColor;
    }

    @Override
    @NonNull
    public String toString() {
        return "ThumbnailBarThemeConfiguration{"
                + "backgroundColor=" + backgroundColor + ", "
                + "thumbnailWidth=" + thumbnailWidth + ", "
                + "thumbnailHeight=" + thumbnailHeight + ", "
                + "thumbnailBorderColor=" + thumbnailBorderColor + "}";
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof ThumbnailBarThemeConfiguration) {
            final ThumbnailBarThemeConfiguration that = (ThumbnailBarThemeConfiguration) obj;
            return (backgroundColor == that.getBackgroundColor())
                    && (thumbnailWidth == that.getThumbnailWidth())
                    && (thumbnailHeight == that.getThumbnailHeight())
                    && (thumbnailBorderColor == that.getThumbnailBorderColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in equals order, multiplies by 1000003 and then xors in
        // the field. Example step with backgroundColor 0xFF000000: 1 * 1000003 = 1000003
        // (0xF4243), and the xor gives 0xFF0F4243 before the next multiply.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        h *= 1000003;
        h ^= thumbnailWidth;
        h *= 1000003;
        h ^= thumbnailHeight;
        h *= 1000003;
        h ^= thumbnailBorderColor;
        return h;
    }

    /**
     * Reads width and height as the second and third values, matching writeToParcel; their
     * position is the only thing tying each value to its field.
     */
    private AutoParcel_ThumbnailBarThemeConfiguration(@NonNull Parcel in) {
        this(
                (Integer) in.readValue(parcelClassLoader),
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
        dest.writeValue(thumbnailWidth);
        dest.writeValue(thumbnailHeight);
        dest.writeValue(thumbnailBorderColor);
    }
}
