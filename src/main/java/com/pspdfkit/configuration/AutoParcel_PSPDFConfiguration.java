/*
 * Immutable value implementation of PSPDFConfiguration, which its Builder creates. The constructor
 * rejects null for the license key and the three page enums. Equality and hashing cover all eleven
 * properties. The same object can be written to and rebuilt from a Parcel, with reads and writes
 * in one fixed order.
 */
package com.pspdfkit.configuration;

import android.os.Parcel;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;

/**
 * Final and package-private, so code outside the package gets instances only from the Builder or
 * from a Parcel.
 */
final class AutoParcel_PSPDFConfiguration extends PSPDFConfiguration {

    private final String licenseKey;
    private final PageScrollDirection scrollDirection;
    private final PageScrollMode scrollMode;
    private final PageFitMode fitMode;
    private final int backgroundColor;
    /**
     * Size in bytes; the Builder defaults it to a quarter of the VM's maximum heap, capped at
     * Integer.MAX_VALUE.
     */
    private final int memoryCacheSize;
    private final int diskCacheSize;
    private final boolean invertColors;
    private final boolean toGrayscale;
    /**
     * The only reference property that may be null.
     */
    private final AnnotationRenderConfiguration annotationRenderConfiguration;
    private final boolean loggingEnabled;

    /**
     * The parameter order must match the order of the reads in the Parcel constructor below, which
     * delegates here.
     */
    AutoParcel_PSPDFConfiguration(
        String licenseKey,
        PageScrollDirection scrollDirection,
        PageScrollMode scrollMode,
        PageFitMode fitMode,
        int backgroundColor,
        int memoryCacheSize,
        int diskCacheSize,
        boolean invertColors,
        boolean toGrayscale,
        AnnotationRenderConfiguration annotationRenderConfiguration,
        boolean loggingEnabled) {
        // The Builder passes its license key through unchecked, so a null key fails here, at
        // build().
        if (licenseKey == null) {
            throw new NullPointerException("Null licenseKey");
        }
        this.licenseKey = licenseKey;
        if (scrollDirection == null) {
            throw new NullPointerException("Null scrollDirection");
        }
        this.scrollDirection = scrollDirection;
        if (scrollMode == null) {
            throw new NullPointerException("Null scrollMode");
        }
        this.scrollMode = scrollMode;
        if (fitMode == null) {
            throw new NullPointerException("Null fitMode");
        }
        this.fitMode = fitMode;
        this.backgroundColor = backgroundColor;
        this.memoryCacheSize = memoryCacheSize;
        this.diskCacheSize = diskCacheSize;
        this.invertColors = invertColors;
        this.toGrayscale = toGrayscale;
        // Not checked, because null means that no annotation rendering configuration is set.
        this.annotationRenderConfiguration = annotationRenderConfiguration;
        this.loggingEnabled = loggingEnabled;
    }

    @Override
    public final String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public final PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    @Override
    public final PageScrollMode getScrollMode() {
        return scrollMode;
    }

    @Override
    public final PageFitMode getFitMode() {
        return fitMode;
    }

    @Override
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public final int getMemoryCacheSize() {
        return memoryCacheSize;
    }

    @Override
    public final int getDiskCacheSize() {
        return diskCacheSize;
    }

    @Override
    public final boolean isInvertColors() {
        return invertColors;
    }

    @Override
    public final boolean isToGrayscale() {
        return toGrayscale;
    }

    @Override
    @Nullable
    public final AnnotationRenderConfiguration getAnnotationRenderConfiguration() {
        return annotationRenderConfiguration;
    }

    @Override
    public final boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    @Override
    public final String toString() {
        // Shows every property, the license key included.
        return "PSPDFConfiguration{"
            + "licenseKey=" + licenseKey + ", "
            + "scrollDirection=" + scrollDirection + ", "
            + "scrollMode=" + scrollMode + ", "
            + "fitMode=" + fitMode + ", "
            + "backgroundColor=" + backgroundColor + ", "
            + "memoryCacheSize=" + memoryCacheSize + ", "
            + "diskCacheSize=" + diskCacheSize + ", "
            + "invertColors=" + invertColors + ", "
            + "toGrayscale=" + toGrayscale + ", "
            + "annotationRenderConfiguration=" + annotationRenderConfiguration + ", "
            + "loggingEnabled=" + loggingEnabled
            + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // A null argument fails this test and yields false; any PSPDFConfiguration subclass is
        // compared through its getters, not only this class.
        if (o instanceof PSPDFConfiguration) {
            PSPDFConfiguration that = (PSPDFConfiguration) o;
            return (this.licenseKey.equals(that.getLicenseKey()))
                && (this.scrollDirection.equals(that.getScrollDirection()))
                && (this.scrollMode.equals(that.getScrollMode()))
                && (this.fitMode.equals(that.getFitMode()))
                && (this.backgroundColor == that.getBackgroundColor())
                && (this.memoryCacheSize == that.getMemoryCacheSize())
                && (this.diskCacheSize == that.getDiskCacheSize())
                && (this.invertColors == that.isInvertColors())
                && (this.toGrayscale == that.isToGrayscale())
                && ((this.annotationRenderConfiguration == null) ? (that.getAnnotationRenderConfiguration() == null) : this.annotationRenderConfiguration.equals(that.getAnnotationRenderConfiguration()))
                && (this.loggingEnabled == that.isLoggingEnabled());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 1000003, with overflow wrapping, and then XORs in one property,
        // in the same order as equals. For example, h starts at 1, becomes 1000003 after the first
        // multiply, and then takes the XOR with the license key's hash.
        int h = 1;
        h *= 1000003;
        h ^= licenseKey.hashCode();
        h *= 1000003;
        h ^= scrollDirection.hashCode();
        h *= 1000003;
        h ^= scrollMode.hashCode();
        h *= 1000003;
        h ^= fitMode.hashCode();
        h *= 1000003;
        // Int properties are mixed in directly as their own values.
        h ^= backgroundColor;
        h *= 1000003;
        h ^= memoryCacheSize;
        h *= 1000003;
        h ^= diskCacheSize;
        h *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        h ^= invertColors ? 1231 : 1237;
        h *= 1000003;
        h ^= toGrayscale ? 1231 : 1237;
        h *= 1000003;
        // A null configuration contributes 0, matching the null-safe test in equals.
        h ^= (annotationRenderConfiguration == null) ? 0 : this.annotationRenderConfiguration.hashCode();
        h *= 1000003;
        h ^= loggingEnabled ? 1231 : 1237;
        return h;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<AutoParcel_PSPDFConfiguration> CREATOR = new Creator<AutoParcel_PSPDFConfiguration>() {

        @Override
        public final AutoParcel_PSPDFConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_PSPDFConfiguration(in);
        }

        @Override
        public final AutoParcel_PSPDFConfiguration[] newArray(int size) {
            return new AutoParcel_PSPDFConfiguration[size];
        }

    };

    /**
     * Given to readValue so the enum and configuration classes resolve through this class's
     * loader.
     */
    private static final ClassLoader classLoader = AutoParcel_PSPDFConfiguration.class.getClassLoader();

    private AutoParcel_PSPDFConfiguration(Parcel in) {
        // Each cast unboxes the Object that readValue returns. Going through the main constructor
        // applies its null checks again to data read from the Parcel.
        this(
            (String) in.readValue(classLoader),
            (PageScrollDirection) in.readValue(classLoader),
            (PageScrollMode) in.readValue(classLoader),
            (PageFitMode) in.readValue(classLoader),
            (int) in.readValue(classLoader),
            (int) in.readValue(classLoader),
            (int) in.readValue(classLoader),
            (boolean) in.readValue(classLoader),
            (boolean) in.readValue(classLoader),
            (AnnotationRenderConfiguration) in.readValue(classLoader),
            (boolean) in.readValue(classLoader));
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the read order in the Parcel constructor; a swapped pair would
        // put values into the wrong properties.
        dest.writeValue(licenseKey);
        dest.writeValue(scrollDirection);
        dest.writeValue(scrollMode);
        dest.writeValue(fitMode);
        dest.writeValue(backgroundColor);
        dest.writeValue(memoryCacheSize);
        dest.writeValue(diskCacheSize);
        dest.writeValue(invertColors);
        dest.writeValue(toGrayscale);
        // May be null; readValue returns null for it, and the constructor accepts that.
        dest.writeValue(annotationRenderConfiguration);
        dest.writeValue(loggingEnabled);
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

}
