/*
 * Holds four immutable link-annotation colors used for rendering and lets them travel through an
 * Android Parcel. CREATOR rebuilds an instance by reading the colors back in the same order that
 * writeToParcel writes them. equals and hashCode give the class value semantics, so two
 * configurations with the same colors compare equal.
 */
package com.pspdfkit.configuration.rendering;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

final class AutoParcel_AnnotationRenderConfiguration extends AnnotationRenderConfiguration {

    private final int linkAnnotationBackgroundColor;
    private final int linkAnnotationBorderColor;
    private final int linkAnnotationHighlightBackgroundColor;
    private final int linkAnnotationHighlightBorderColor;

    AutoParcel_AnnotationRenderConfiguration(
            int linkAnnotationBackgroundColor,
            int linkAnnotationBorderColor,
            int linkAnnotationHighlightBackgroundColor,
            int linkAnnotationHighlightBorderColor) {
        this.linkAnnotationBackgroundColor = linkAnnotationBackgroundColor;
        this.linkAnnotationBorderColor = linkAnnotationBorderColor;
        this.linkAnnotationHighlightBackgroundColor = linkAnnotationHighlightBackgroundColor;
        this.linkAnnotationHighlightBorderColor = linkAnnotationHighlightBorderColor;
    }

    @Override
    @ColorInt public int getLinkAnnotationBackgroundColor() {
        return linkAnnotationBackgroundColor;
    }

    @Override
    @ColorInt public int getLinkAnnotationBorderColor() {
        return linkAnnotationBorderColor;
    }

    @Override
    @ColorInt public int getLinkAnnotationHighlightBackgroundColor() {
        return linkAnnotationHighlightBackgroundColor;
    }

    @Override
    @ColorInt public int getLinkAnnotationHighlightBorderColor() {
        return linkAnnotationHighlightBorderColor;
    }

    @Override
    public String toString() {
        // Colors print as signed decimals, so opaque white, the ARGB int 0xFFFFFFFF, appears as
        // -1.
        return "AnnotationRenderConfiguration{"
            + "linkAnnotationBackgroundColor=" + linkAnnotationBackgroundColor + ", "
            + "linkAnnotationBorderColor=" + linkAnnotationBorderColor + ", "
            + "linkAnnotationHighlightBackgroundColor=" + linkAnnotationHighlightBackgroundColor + ", "
            + "linkAnnotationHighlightBorderColor=" + linkAnnotationHighlightBorderColor
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any AnnotationRenderConfiguration through its getters, not only this class, so
        // another implementation with the same four colors is equal. A null argument fails
        // instanceof and returns false.
        if (o instanceof AnnotationRenderConfiguration) {
            AnnotationRenderConfiguration that = (AnnotationRenderConfiguration) o;
            return (this.linkAnnotationBackgroundColor == that.getLinkAnnotationBackgroundColor())
                && (this.linkAnnotationBorderColor == that.getLinkAnnotationBorderColor())
                && (this.linkAnnotationHighlightBackgroundColor == that.getLinkAnnotationHighlightBackgroundColor())
                && (this.linkAnnotationHighlightBorderColor == that.getLinkAnnotationHighlightBorderColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 1000003 and XORs in the field, letting
        // int overflow wrap. Because the field order matters, swapping two different colors
        // changes the hash.
        int h = 1;
        h *= 1000003;
        h ^= linkAnnotationBackgroundColor;
        h *= 1000003;
        h ^= linkAnnotationBorderColor;
        h *= 1000003;
        h ^= linkAnnotationHighlightBackgroundColor;
        h *= 1000003;
        h ^= linkAnnotationHighlightBorderColor;
        return h;
    }

    /**
     * Reads four boxed Integers in the order writeToParcel writes them. Reordering one side
     * without the other would silently put colors into the wrong fields.
     */
    private AutoParcel_AnnotationRenderConfiguration(Parcel in) {
        this(
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL),
            (Integer) in.readValue(CL)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(linkAnnotationBackgroundColor);
        dest.writeValue(linkAnnotationBorderColor);
        dest.writeValue(linkAnnotationHighlightBackgroundColor);
        dest.writeValue(linkAnnotationHighlightBorderColor);
    }

    /**
     * Android looks up this static field by the name CREATOR to unparcel instances, which is why
     * it stays even though nothing here references it.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AutoParcel_AnnotationRenderConfiguration> CREATOR
        = new Parcelable.Creator<AutoParcel_AnnotationRenderConfiguration>() {
        @Override
        public AutoParcel_AnnotationRenderConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_AnnotationRenderConfiguration(in);
        }

        @Override
        public AutoParcel_AnnotationRenderConfiguration[] newArray(int size) {
            return new AutoParcel_AnnotationRenderConfiguration[size];
        }
    };

    /**
     * Declared after CREATOR, but it is only read inside createFromParcel, so it is already set
     * whenever it is used.
     */
    private static final ClassLoader CL = AutoParcel_AnnotationRenderConfiguration.class.getClassLoader();

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
