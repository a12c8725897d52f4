/*
 * Describes the action-bar icon theme as two colors and six drawable resource ids, each with a
 * normal and an activated variant. The Builder first seeds every value from the style named by a
 * theme attribute, falling back to bundled defaults. Callers can then override single values with
 * chained setters before build packs all eight into an immutable, parcelable instance.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleableRes;

import com.pspdfkit.R;

/**
 * Abstract value type; the getters are its whole read API, and Builder.build returns the concrete
 * parcelable implementation.
 */
@SuppressWarnings("NullableProblems")
public abstract class ActionBarIconsThemeConfiguration implements Parcelable {

    /**
     * The color getters return packed ARGB ints; the icon getters return drawable resource ids,
     * not loaded drawables.
     */
    @ColorInt
    public abstract int getIconsColor();

    @ColorInt
    public abstract int getIconsColorActivated();

    @DrawableRes
    public abstract int getOutlineIcon();

    @DrawableRes
    public abstract int getSearchIcon();

    @DrawableRes
    public abstract int getThumbnailGridIcon();

    @DrawableRes
    public abstract int getSearchIconActivated();

    @DrawableRes
    public abstract int getOutlineIconActivated();

    @DrawableRes
    public abstract int getThumbnailGridIconActivated();

    public static class Builder {

        /**
         * The theme attribute referencing the style to pull the defaults from.
         */
        @AttrRes
        private static final int defStyleAttr = R.attr.pspdf__actionBarIconsStyle;

        /**
         * A list of style attributes applicable to the style. These correspond to constant field values in R.styleable.
         * This must correspond to a valid style.
         */
        @StyleableRes
        private static final int[] styleableIds = R.styleable.pspdf__ActionBarIcons;

        /**
         * These start from the theme in the constructor and are overwritten by the setters; build
         * reads whatever values they hold at that moment.
         */
        @ColorInt private int iconsColor;
        @ColorInt private int iconsColorActivated;

        @DrawableRes private int outlineIcon;
        @DrawableRes private int searchIcon;
        @DrawableRes private int thumbnailGridIcon;

        @DrawableRes private int searchIconActivated;
        @DrawableRes private int outlineIconActivated;
        @DrawableRes private int thumbnailGridIconActivated;

        /**
         * Passing a null AttributeSet and 0 as defStyleRes means values come only from the style
         * that defStyleAttr points to in the context's theme. Any attribute that style omits takes
         * the default given in each lookup.
         */
        public Builder(@NonNull final Context context) {
            // Retrieve the action bar icons style from the theme
            TypedArray attributeArray = context.getTheme().obtainStyledAttributes(null, styleableIds, defStyleAttr, 0);
            Resources resources = context.getResources();

            // Both color lookups default to the bundled white, so a theme that sets neither color
            // gets white for both the normal and activated states.
            iconsColor = attributeArray.getColor(
                R.styleable.pspdf__ActionBarIcons_pspdf__iconsColor,
                resources.getColor(R.color.pspdf__color_white)
            );

            outlineIcon = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__outlineIcon,
                R.drawable.pspdf__ic_outline
            );

            searchIcon = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__searchIcon,
                R.drawable.pspdf__ic_search
            );

            thumbnailGridIcon = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__gridIcon,
                R.drawable.pspdf__ic_thumbnails
            );

            iconsColorActivated = attributeArray.getColor(
                R.styleable.pspdf__ActionBarIcons_pspdf__iconsColorActivated,
                resources.getColor(R.color.pspdf__color_white)
            );

            // The activated outline and search icons default to the same drawables as their normal
            // versions, while the activated grid icon defaults to a separate drawable.
            outlineIconActivated = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__outlineIconActivated,
                R.drawable.pspdf__ic_outline
            );

            searchIconActivated = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__searchIconActivated,
                R.drawable.pspdf__ic_search
            );

            thumbnailGridIconActivated = attributeArray.getResourceId(
                R.styleable.pspdf__ActionBarIcons_pspdf__gridIconActivated,
                R.drawable.pspdf__ic_thumbnails_active
            );

            // Every read has to happen before this call, because the TypedArray must not be used
            // once it is recycled.
            attributeArray.recycle();
        }

        /**
         * Each setter replaces one value and returns this builder, so calls can be chained and the
         * last call for a field wins.
         */
        @NonNull
        public Builder setIconsColor(@ColorInt int iconColor) {
            this.iconsColor = iconColor;
            return this;
        }

        @NonNull
        public Builder setIconsColorActivated(@ColorInt int iconColor) {
            this.iconsColorActivated = iconColor;
            return this;
        }

        @NonNull
        public Builder setOutlineIcon(@DrawableRes int drawableRes) {
            this.outlineIcon = drawableRes;
            return this;
        }

        @NonNull
        public Builder setSearchIcon(@DrawableRes int drawableRes) {
            this.searchIcon = drawableRes;
            return this;
        }

        @NonNull
        public Builder setThumbnailGridIcon(@DrawableRes int drawableRes) {
            this.thumbnailGridIcon = drawableRes;
            return this;
        }

        @NonNull
        public Builder setOutlineIconActivated(@DrawableRes int drawableRes) {
            this.outlineIconActivated = drawableRes;
            return this;
        }

        @NonNull
        public Builder setSearchIconActivated(@DrawableRes int drawableRes) {
            this.searchIconActivated = drawableRes;
            return this;
        }

        @NonNull
        public Builder setThumbnailGridIconActivated(@DrawableRes int drawableRes) {
            this.thumbnailGridIconActivated = drawableRes;
            return this;
        }

        @NonNull
        public ActionBarIconsThemeConfiguration build() {
            // All arguments are plain ints, so their order must match the constructor exactly;
            // note that searchIconActivated comes before outlineIconActivated.
            return new AutoParcel_ActionBarIconsThemeConfiguration(
                iconsColor,
                iconsColorActivated,
                outlineIcon,
                searchIcon,
                thumbnailGridIcon,
                searchIconActivated,
                outlineIconActivated,
                thumbnailGridIconActivated
            );
        }

    }

}
