/*
 * Carries the options for rendering one page into a bitmap as public final fields. The Builder
 * starts from defaults, and each of its methods changes one option and returns the builder.
 * build() hands the builder to the private constructor, which copies every value. The four region
 * fields only mean something when renderRegion is true, and region() is the one place that sets
 * them, together with that flag.
 */
package com.pspdfkit.configuration.rendering;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

/**
 * Configures how {@link com.pspdfkit.document.PSPDFDocument} renders a page into a bitmap.
 */
public final class PageRenderConfiguration {

    /** Bitmap to render into; it must have the requested size. Null creates a new bitmap. */
    @Nullable public final Bitmap reuseBitmap;
    /** Whether only a region of the page is rendered; region rendering is never cached. */
    public final boolean renderRegion;
    /** Where the page's left edge lands in the bitmap, in pixels; negative further right. */
    public final int regionX;
    /** Where the page's top edge lands in the bitmap, in pixels; negative further down. */
    public final int regionY;
    /** Width of the whole page at the scale of the region, in pixels. */
    public final int regionFullPageWidth;
    /** Height of the whole page at the scale of the region, in pixels. */
    public final int regionFullPageHeight;
    /** Whether the rendered page is taken from and put into the bitmap cache. */
    public final boolean useCache;
    /**
     * Both flags default to false in the Builder and are copied unchanged.
     */
    public final boolean invertColors;
    public final boolean toGrayscale;
    /** The color under the page content. */
    @ColorInt public final int paperColor;

    /**
     * The copy is shallow: later builder changes do not reach this object, but reuseBitmap is the
     * same Bitmap object the builder was given.
     */
    private PageRenderConfiguration(Builder builder) {
        reuseBitmap = builder.reuseBitmap;
        renderRegion = builder.renderRegion;
        regionX = builder.regionX;
        regionY = builder.regionY;
        regionFullPageWidth = builder.regionFullPageWidth;
        regionFullPageHeight = builder.regionFullPageHeight;
        useCache = builder.useCache;
        invertColors = builder.invertColors;
        toGrayscale = builder.toGrayscale;
        paperColor = builder.paperColor;
    }

    /**
     * Use this builder to create new instances. By default the whole page is rendered on opaque
     * white paper into a new bitmap, through the cache.
     */
    public static class Builder {
        @Nullable private Bitmap reuseBitmap = null;
        private boolean renderRegion = false;
        /**
         * These stay 0 until region() is called, and renderRegion stays false until then.
         */
        private int regionX;
        private int regionY;
        private int regionFullPageWidth;
        private int regionFullPageHeight;
        private boolean useCache = true;
        private boolean invertColors = false;
        private boolean toGrayscale = false;
        @ColorInt private int paperColor = Color.WHITE;

        /**
         * Passing null after a bitmap goes back to creating a new bitmap.
         */
        public Builder reuseBitmap(@Nullable Bitmap bitmap) {
            reuseBitmap = bitmap;
            return this;
        }

        /**
         * Renders only a region: the page is scaled to fullPageWidth x fullPageHeight pixels and
         * drawn with its top-left corner at (x, y) in the bitmap. For example, (-100, 0, 800,
         * 1000) shows the part of an 800 x 1000 page that starts 100 pixels from its left edge.
         */
        public Builder region(int x, int y, int fullPageWidth, int fullPageHeight) {
            // No builder method sets renderRegion back to false, so a builder that has rendered a
            // region cannot be reused for a whole page. None of the numbers are checked. For
            // example, region(-100, 0, 800, 1000) drawn into a 400-pixel-wide bitmap shows columns
            // 100 to 499 of the scaled page.
            renderRegion = true;
            regionX = x;
            regionY = y;
            regionFullPageWidth = fullPageWidth;
            regionFullPageHeight = fullPageHeight;
            return this;
        }

        public Builder useCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder invertColors(boolean invertColors) {
            this.invertColors = invertColors;
            return this;
        }

        public Builder toGrayscale(boolean toGrayscale) {
            this.toGrayscale = toGrayscale;
            return this;
        }

        public Builder paperColor(@ColorInt int paperColor) {
            this.paperColor = paperColor;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current state, so one builder can
         * produce several.
         */
        public PageRenderConfiguration build() {
            return new PageRenderConfiguration(this);
        }
    }
}
