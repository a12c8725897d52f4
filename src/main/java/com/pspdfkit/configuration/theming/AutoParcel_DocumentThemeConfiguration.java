/*
 * Wraps a single document background color as an immutable, parcelable value with value-based
 * equality. CREATOR rebuilds an instance by reading back the one value that writeToParcel stores.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

final class AutoParcel_DocumentThemeConfiguration extends DocumentThemeConfiguration {

    private final int backgroundColor;

    AutoParcel_DocumentThemeConfiguration(
            int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    @ColorInt public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return "DocumentThemeConfiguration{"
            + "backgroundColor=" + backgroundColor
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any DocumentThemeConfiguration with the same color counts as equal, whichever class
        // implements it.
        if (o instanceof DocumentThemeConfiguration) {
            DocumentThemeConfiguration that = (DocumentThemeConfiguration) o;
            return (this.backgroundColor == that.getBackgroundColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With one field the hash is 1000003 XOR the color. A color of 5 gives 1000006, and a
        // color of 0 leaves 1000003.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        return h;
    }

    /**
     * Must read exactly as many values as writeToParcel writes, which here is one.
     */
    private AutoParcel_DocumentThemeConfiguration(Parcel in) {
        this(
            (Integer) in.readValue(CL)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AutoParcel_DocumentThemeConfiguration> CREATOR
        = new Parcelable.Creator<AutoParcel_DocumentThemeConfiguration>() {
        @Override
        public AutoParcel_DocumentThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_DocumentThemeConfiguration(in);
        }

        @Override
        public AutoParcel_DocumentThemeConfiguration[] newArray(int size) {
            return new AutoParcel_DocumentThemeConfiguration[size];
        }
    };

    private static final ClassLoader CL = AutoParcel_DocumentThemeConfiguration.class.getClassLoader();

    @Override
    public int describeContents() {
        return 0;
    }

}
