/*
 * Stores the action-bar icon settings, two colors and six drawable resource ids, as an immutable
 * value that can be sent through an Android Parcel. Instances come from the constructor or from
 * CREATOR, which reads the eight ints back in the order writeToParcel wrote them. equals and
 * hashCode cover the same eight fields, so two instances of this class holding the same values
 * hash alike.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

final class AutoParcel_ActionBarIconsThemeConfiguration extends ActionBarIconsThemeConfiguration {

    private final int iconsColor;
    private final int iconsColorActivated;
    /**
     * Icon fields keep resource ids rather than drawables, so parceling and comparing them only
     * moves and checks numbers.
     */
    private final int outlineIcon;
    private final int searchIcon;
    private final int thumbnailGridIcon;
    private final int searchIconActivated;
    private final int outlineIconActivated;
    private final int thumbnailGridIconActivated;

    /**
     * Every parameter is an int, so passing them in the wrong order still compiles. The sequence
     * here, including searchIconActivated before outlineIconActivated, has to match every caller
     * and the Parcel constructor.
     */
    AutoParcel_ActionBarIconsThemeConfiguration(
            int iconsColor,
            int iconsColorActivated,
            int outlineIcon,
            int searchIcon,
            int thumbnailGridIcon,
            int searchIconActivated,
            int outlineIconActivated,
            int thumbnailGridIconActivated) {
        this.iconsColor = iconsColor;
        this.iconsColorActivated = iconsColorActivated;
        this.outlineIcon = outlineIcon;
        this.searchIcon = searchIcon;
        this.thumbnailGridIcon = thumbnailGridIcon;
        this.searchIconActivated = searchIconActivated;
        this.outlineIconActivated = outlineIconActivated;
        this.thumbnailGridIconActivated = thumbnailGridIconActivated;
    }

    @Override
    @ColorInt public int getIconsColor() {
        return iconsColor;
    }

    @Override
    @ColorInt public int getIconsColorActivated() {
        return iconsColorActivated;
    }

    @Override
    @DrawableRes public int getOutlineIcon() {
        return outlineIcon;
    }

    @Override
    @DrawableRes public int getSearchIcon() {
        return searchIcon;
    }

    @Override
    @DrawableRes public int getThumbnailGridIcon() {
        return thumbnailGridIcon;
    }

    @Override
    @DrawableRes public int getSearchIconActivated() {
        return searchIconActivated;
    }

    @Override
    @DrawableRes public int getOutlineIconActivated() {
        return outlineIconActivated;
    }

    @Override
    @DrawableRes public int getThumbnailGridIconActivated() {
        return thumbnailGridIconActivated;
    }

    @Override
    public String toString() {
        // Colors print as signed decimals, for example -1 for opaque white, and icons print as raw
        // resource ids.
        return "ActionBarIconsThemeConfiguration{"
            + "iconsColor=" + iconsColor + ", "
            + "iconsColorActivated=" + iconsColorActivated + ", "
            + "outlineIcon=" + outlineIcon + ", "
            + "searchIcon=" + searchIcon + ", "
            + "thumbnailGridIcon=" + thumbnailGridIcon + ", "
            + "searchIconActivated=" + searchIconActivated + ", "
            + "outlineIconActivated=" + outlineIconActivated + ", "
            + "thumbnailGridIconActivated=" + thumbnailGridIconActivated
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the abstract type's getters, so any ActionBarIconsThemeConfiguration
        // with equal values matches. The && chain stops at the first field that differs.
        if (o instanceof ActionBarIconsThemeConfiguration) {
            ActionBarIconsThemeConfiguration that = (ActionBarIconsThemeConfiguration) o;
            return (this.iconsColor == that.getIconsColor())
                && (this.iconsColorActivated == that.getIconsColorActivated())
                && (this.outlineIcon == that.getOutlineIcon())
                && (this.searchIcon == that.getSearchIcon())
                && (this.thumbnailGridIcon == that.getThumbnailGridIcon())
                && (this.searchIconActivated == that.getSearchIconActivated())
                && (this.outlineIconActivated == that.getOutlineIconActivated())
                && (this.thumbnailGridIconActivated == that.getThumbnailGridIconActivated());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Runs eight rounds of multiply by 1000003 then XOR, one per field, in declaration order.
        // Int overflow wraps silently, which is expected for a hash.
        int h = 1;
        h *= 1000003;
        h ^= iconsColor;
        h *= 1000003;
        h ^= iconsColorActivated;
        h *= 1000003;
        h ^= outlineIcon;
        h *= 1000003;
        h ^= searchIcon;
        h *= 1000003;
        h ^= thumbnailGridIcon;
        h *= 1000003;
        h ^= searchIconActivated;
        h *= 1000003;
        h ^= outlineIconActivated;
        h *= 1000003;
        h ^= thumbnailGridIconActivated;
        return h;
    }

    /**
     * Reads eight values in the order writeToParcel wrote them. Each is cast to Integer and
     * unboxed by the main constructor, so the read order has to match both the write order and the
     * constructor's parameter order.
     */
    private AutoParcel_ActionBarIconsThemeConfiguration(Parcel in) {
        this(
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
        // This write order defines the parcel layout that the Parcel constructor reads back.
        dest.writeValue(this.iconsColor);
        dest.writeValue(this.iconsColorActivated);
        dest.writeValue(this.outlineIcon);
        dest.writeValue(this.searchIcon);
        dest.writeValue(this.thumbnailGridIcon);
        dest.writeValue(this.searchIconActivated);
        dest.writeValue(this.outlineIconActivated);
        dest.writeValue(this.thumbnailGridIconActivated);
    }

    /**
     * Android finds this field by its name CREATOR when unparceling; newArray returns an array of
     * the given size filled with nulls.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AutoParcel_ActionBarIconsThemeConfiguration> CREATOR
        = new Parcelable.Creator<AutoParcel_ActionBarIconsThemeConfiguration>() {
        @Override
        public AutoParcel_ActionBarIconsThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_ActionBarIconsThemeConfiguration(in);
        }

        @Override
        public AutoParcel_ActionBarIconsThemeConfiguration[] newArray(int size) {
            return new AutoParcel_ActionBarIconsThemeConfiguration[size];
        }
    };

    /**
     * Only read inside createFromParcel, after static initialization has finished, even though it
     * is declared after CREATOR.
     */
    private static final ClassLoader CL = AutoParcel_ActionBarIconsThemeConfiguration.class.getClassLoader();

    /**
     * Returns 0 because the parcel holds only ints and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
