package com.pspdfkit.configuration;

import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;

/**
 * Configuration for viewing documents, created through {@link Builder}.
 */
public abstract class PSPDFConfiguration implements Parcelable {

    /**
     * License key of this configuration.
     */
    public abstract String getLicenseKey();

    /**
     * This property describes the baseline scroll direction.
     */
    public abstract PageScrollDirection getScrollDirection();

    /**
     * This property controls how scrolling behaves when the user starts a scrolling gesture.
     *
     */
    public abstract PageScrollMode getScrollMode();

    /**
     * This property controls how pages will be positioned on the screen.
     *
     */
    public abstract PageFitMode getFitMode();

    /**
     * The background color of the PDF view.
     *
     */
    public abstract int getBackgroundColor();

    /**
     * Returns the maximum number of bytes that will be used for the memory cache.
     * <p>
     * Default value is 25% of the app memory
     *
     */
    public abstract int getMemoryCacheSize();

    /**
     * Returns the maximum number of bytes that will be used for the disk cache.
     * <p>
     * Default value is no disk cache
     *
     */
    public abstract int getDiskCacheSize();

    /**
     * Whether colors are inverted.
     *
     */
    public abstract boolean isInvertColors();

    /**
     * Convert everything to gray scale
     *
     */
    public abstract boolean isToGrayscale();

    /**
     * Configuration used for annotation rendering, or null if none is set.
     *
     */
    @Nullable
    public abstract AnnotationRenderConfiguration getAnnotationRenderConfiguration();

    /**
     * Whether logging is enabled. Enabled by default.
     *
     */
    public abstract boolean isLoggingEnabled();

    /**
     * Starts from defaults: horizontal per-page scrolling, fit to screen, white background,
     * logging on, no disk cache. Each build() returns a new configuration; later setter calls
     * leave ones already built unchanged.
     */
    public static class Builder {

        private final String licenseKey;
        private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        private PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;
        private int backgroundColor = Color.WHITE;
        private boolean invertColors = false;
        private boolean toGrayscale = false;
        private AnnotationRenderConfiguration annotationRenderConfiguration;
        private boolean loggingEnabled = true;

        /**
         * A quarter of the VM's maximum heap.
         */
        private int memoryCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE);
        /**
         * Zero means no disk cache.
         */
        private int diskCacheSize = 0;

        /**
         * A null licenseKey is not rejected here; build() then throws NullPointerException.
         */
        public Builder(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        public Builder scrollDirection(@NonNull PageScrollDirection scrollDirection) {
            this.scrollDirection = scrollDirection;
            return this;
        }

        public Builder scrollMode(@NonNull PageScrollMode scrollMode) {
            this.scrollMode = scrollMode;
            return this;
        }

        public Builder fitMode(@NonNull PageFitMode fitMode) {
            this.fitMode = fitMode;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder memoryCacheSize(int memoryCacheSize) {
            this.memoryCacheSize = memoryCacheSize;
            return this;
        }

        public Builder diskCacheSize(int diskCacheSize) {
            this.diskCacheSize = diskCacheSize;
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

        public Builder annotationRenderConfiguration(AnnotationRenderConfiguration annotationRenderConfiguration) {
            this.annotationRenderConfiguration = annotationRenderConfiguration;
            return this;
        }

        public Builder loggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        /**
         * Current builder values are copied into the new instance at this point.
         */
        public PSPDFConfiguration build() {
            return new AutoParcel_PSPDFConfiguration(licenseKey, scrollDirection, scrollMode, fitMode, backgroundColor, memoryCacheSize, diskCacheSize, invertColors, toGrayscale, annotationRenderConfiguration, loggingEnabled);
        }
    }

}
