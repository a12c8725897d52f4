/*
 * Holds one PSPDFActivity setup as an immutable value: the wrapped PSPDFConfiguration plus
 * nineteen activity options. PSPDFActivityConfiguration.Builder.build creates it by passing every
 * value positionally to the package-private constructor. Each field goes into a Parcel through
 * writeValue in a fixed order, and the private Parcel constructor reads the fields back in that
 * same order, so both lists must be changed together. equals and hashCode cover all twenty fields,
 * so two instances built from the same values compare equal and hash alike.
 */
package com.pspdfkit.configuration.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;

/**
 * Concrete value class behind the abstract configuration; its getters only return the stored
 * fields, and nothing can change them after construction.
 */
final class AutoParcel_PSPDFActivityConfiguration extends PSPDFActivityConfiguration {
  /**
   * Used by Android to rebuild instances from a Parcel; newArray only allocates a sized array
   * whose slots start out null.
   */
  public static final Parcelable.Creator<AutoParcel_PSPDFActivityConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_PSPDFActivityConfiguration>() {

    @Override
    public AutoParcel_PSPDFActivityConfiguration createFromParcel(Parcel source) {
      return new AutoParcel_PSPDFActivityConfiguration(source);
    }

    @Override
    public AutoParcel_PSPDFActivityConfiguration[] newArray(int size) {
      return new AutoParcel_PSPDFActivityConfiguration[size];
    }
  };

  /**
   * Passed to every readValue call so that Parcelable and Bundle values inside the Parcel are
   * resolved through the loader that loaded this class.
   */
  private static final ClassLoader CL = AutoParcel_PSPDFActivityConfiguration.class.getClassLoader();

  /**
   * The only field that may never be null: the constructor throws when it is missing, and equals
   * and hashCode rely on that by calling its methods without a null check.
   */
  private final PSPDFConfiguration configuration;
  private final String activityClass;
  private final Bundle activityExtras;
  private final String activityTitle;
  private final int layout;
  private final boolean immersiveMode;
  private final boolean showPageNumberOverlay;
  private final boolean thumbnailBarEnabled;
  private final boolean thumbnailGridEnabled;
  private final boolean searchEnabled;
  /**
   * Meant to be SEARCH_INLINE (1) or SEARCH_MODULAR (2). The annotation is checked only at compile
   * time, so any int passed to the constructor is stored as it is.
   */
  private final int searchType;
  private final boolean outlineEnabled;
  /**
   * Stored as given with no range check against the document's page count.
   */
  private final int page;
  private final ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration;
  private final InlineSearchThemeConfiguration inlineSearchThemeConfiguration;
  private final ModularSearchThemeConfiguration modularSearchThemeConfiguration;
  private final OutlineThemeConfiguration outlineThemeConfiguration;
  private final ThumbnailBarThemeConfiguration thumbnailBarThemeConfiguration;
  private final ThumbnailGridThemeConfiguration thumbnailGridThemeConfiguration;
  private final DocumentThemeConfiguration documentThemeConfiguration;

  /**
   * Argument order must match both Builder.build and the Parcel constructor, because all three
   * pass the values positionally and several neighbours share a type, such as the run of five
   * booleans. A swap compiles without error but silently mixes up options.
   */
  AutoParcel_PSPDFActivityConfiguration(
      PSPDFConfiguration configuration,
      String activityClass,
      Bundle activityExtras,
      String activityTitle,
      int layout,
      boolean immersiveMode,
      boolean showPageNumberOverlay,
      boolean thumbnailBarEnabled,
      boolean thumbnailGridEnabled,
      boolean searchEnabled,
      @SearchType int searchType,
      boolean outlineEnabled,
      int page,
      ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration,
      InlineSearchThemeConfiguration inlineSearchThemeConfiguration,
      ModularSearchThemeConfiguration modularSearchThemeConfiguration,
      OutlineThemeConfiguration outlineThemeConfiguration,
      ThumbnailBarThemeConfiguration thumbnailBarThemeConfiguration,
      ThumbnailGridThemeConfiguration thumbnailGridThemeConfiguration,
      DocumentThemeConfiguration documentThemeConfiguration) {
    // Fails as early as possible, so a missing PSPDFConfiguration surfaces while building rather
    // than later in equals, hashCode or the activity. The message uses the getter name.
    if (configuration == null) {
      throw new NullPointerException("Null getConfiguration");
    }
    this.configuration = configuration;
    // Every reference below this point may be null; ints and booleans are stored without
    // validation.
    this.activityClass = activityClass;
    this.activityExtras = activityExtras;
    this.activityTitle = activityTitle;
    this.layout = layout;
    this.immersiveMode = immersiveMode;
    this.showPageNumberOverlay = showPageNumberOverlay;
    this.thumbnailBarEnabled = thumbnailBarEnabled;
    this.thumbnailGridEnabled = thumbnailGridEnabled;
    this.searchEnabled = searchEnabled;
    this.searchType = searchType;
    this.outlineEnabled = outlineEnabled;
    this.page = page;
    this.actionBarIconsThemeConfiguration = actionBarIconsThemeConfiguration;
    this.inlineSearchThemeConfiguration = inlineSearchThemeConfiguration;
    this.modularSearchThemeConfiguration = modularSearchThemeConfiguration;
    this.outlineThemeConfiguration = outlineThemeConfiguration;
    this.thumbnailBarThemeConfiguration = thumbnailBarThemeConfiguration;
    this.thumbnailGridThemeConfiguration = thumbnailGridThemeConfiguration;
    this.documentThemeConfiguration = documentThemeConfiguration;
  }

  /**
   * Rebuilds an instance written by writeToParcel and routes it through the main constructor, so
   * the non-null check on configuration also applies to data coming from a Parcel.
   */
  private AutoParcel_PSPDFActivityConfiguration(Parcel in) {
    // Reads must follow the exact order of writeToParcel. The Integer and Boolean casts are
    // unboxed into the constructor's int and boolean parameters; this works because writeToParcel
    // always writes those as non-null boxed values.
    this(
      (PSPDFConfiguration) in.readValue(CL),
      (String) in.readValue(CL),
      (Bundle) in.readValue(CL),
      (String) in.readValue(CL),
      (Integer) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Integer) in.readValue(CL),
      (Boolean) in.readValue(CL),
      (Integer) in.readValue(CL),
      (ActionBarIconsThemeConfiguration) in.readValue(CL),
      (InlineSearchThemeConfiguration) in.readValue(CL),
      (ModularSearchThemeConfiguration) in.readValue(CL),
      (OutlineThemeConfiguration) in.readValue(CL),
      (ThumbnailBarThemeConfiguration) in.readValue(CL),
      (ThumbnailGridThemeConfiguration) in.readValue(CL),
      (DocumentThemeConfiguration) in.readValue(CL));
  }

  @Override
  @NonNull
  public PSPDFConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  @Nullable
  public String getActivityClass() {
    return activityClass;
  }

  @Override
  @Nullable
  public Bundle getActivityExtras() {
    return activityExtras;
  }

  @Override
  @Nullable
  public String getActivityTitle() {
    return activityTitle;
  }

  @Override
  @LayoutRes
  public int getLayout() {
    return layout;
  }

  @Override
  public boolean isImmersiveMode() {
    return immersiveMode;
  }

  @Override
  public boolean isShowPageNumberOverlay() {
    return showPageNumberOverlay;
  }

  @Override
  public boolean isThumbnailBarEnabled() {
    return thumbnailBarEnabled;
  }

  @Override
  public boolean isThumbnailGridEnabled() {
    return thumbnailGridEnabled;
  }

  @Override
  public boolean isSearchEnabled() {
    return searchEnabled;
  }

  @Override
  public int getSearchType() {
    return searchType;
  }

  @Override
  public boolean isOutlineEnabled() {
    return outlineEnabled;
  }

  @Override
  public int page() {
    return page;
  }

  @Override
  @Nullable
  public ActionBarIconsThemeConfiguration getActionBarIconsThemeConfiguration() {
    return actionBarIconsThemeConfiguration;
  }

  @Override
  @Nullable
  public InlineSearchThemeConfiguration getInlineSearchThemeConfiguration() {
    return inlineSearchThemeConfiguration;
  }

  @Override
  @Nullable
  public ModularSearchThemeConfiguration getModularSearchThemeConfiguration() {
    return modularSearchThemeConfiguration;
  }

  @Override
  @Nullable
  public OutlineThemeConfiguration getOutlineThemeConfiguration() {
    return outlineThemeConfiguration;
  }

  @Override
  @Nullable
  public ThumbnailBarThemeConfiguration getThumbnailBarThemeConfiguration() {
    return thumbnailBarThemeConfiguration;
  }

  @Override
  @Nullable
  public ThumbnailGridThemeConfiguration getThumbnailGridThemeConfiguration() {
    return thumbnailGridThemeConfiguration;
  }

  @Override
  @Nullable
  public DocumentThemeConfiguration getDocumentThemeConfiguration() {
    return documentThemeConfiguration;
  }

  @Override
  public String toString() {
    // Labels each value with its getter name rather than its field name, and prints nested objects
    // through their own toString.
    return "PSPDFActivityConfiguration{"
        + "getConfiguration=" + configuration
        + ", getActivityClass=" + activityClass
        + ", getActivityExtras=" + activityExtras
        + ", getActivityTitle=" + activityTitle
        + ", getLayout=" + layout
        + ", isImmersiveMode=" + immersiveMode
        + ", isShowPageNumberOverlay=" + showPageNumberOverlay
        + ", isThumbnailBarEnabled=" + thumbnailBarEnabled
        + ", isThumbnailGridEnabled=" + thumbnailGridEnabled
        + ", isSearchEnabled=" + searchEnabled
        + ", getSearchType=" + searchType
        + ", isOutlineEnabled=" + outlineEnabled
        + ", page=" + page
        + ", getActionBarIconsThemeConfiguration=" + actionBarIconsThemeConfiguration
        + ", getInlineSearchThemeConfiguration=" + inlineSearchThemeConfiguration
        + ", getModularSearchThemeConfiguration=" + modularSearchThemeConfiguration
        + ", getOutlineThemeConfiguration=" + outlineThemeConfiguration
        + ", getThumbnailBarThemeConfiguration=" + thumbnailBarThemeConfiguration
        + ", getThumbnailGridThemeConfiguration=" + thumbnailGridThemeConfiguration
        + ", getDocumentThemeConfiguration=" + documentThemeConfiguration
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any subclass of the abstract type and reads it through its getters, so an instance
    // can equal a different implementation that holds the same values.
    if (o instanceof PSPDFActivityConfiguration) {
      PSPDFActivityConfiguration that = (PSPDFActivityConfiguration) o;
      // Reference fields other than configuration use a null-aware test, so null equals only null.
      // Ints and booleans are compared with ==.
      return (this.configuration.equals(that.getConfiguration()))
          && ((this.activityClass == null) ? (that.getActivityClass() == null) : this.activityClass.equals(that.getActivityClass()))
          && ((this.activityExtras == null) ? (that.getActivityExtras() == null) : this.activityExtras.equals(that.getActivityExtras()))
          && ((this.activityTitle == null) ? (that.getActivityTitle() == null) : this.activityTitle.equals(that.getActivityTitle()))
          && (this.layout == that.getLayout())
          && (this.immersiveMode == that.isImmersiveMode())
          && (this.showPageNumberOverlay == that.isShowPageNumberOverlay())
          && (this.thumbnailBarEnabled == that.isThumbnailBarEnabled())
          && (this.thumbnailGridEnabled == that.isThumbnailGridEnabled())
          && (this.searchEnabled == that.isSearchEnabled())
          && (this.searchType == that.getSearchType())
          && (this.outlineEnabled == that.isOutlineEnabled())
          && (this.page == that.page())
          && ((this.actionBarIconsThemeConfiguration == null) ? (that.getActionBarIconsThemeConfiguration() == null) : this.actionBarIconsThemeConfiguration.equals(that.getActionBarIconsThemeConfiguration()))
          && ((this.inlineSearchThemeConfiguration == null) ? (that.getInlineSearchThemeConfiguration() == null) : this.inlineSearchThemeConfiguration.equals(that.getInlineSearchThemeConfiguration()))
          && ((this.modularSearchThemeConfiguration == null) ? (that.getModularSearchThemeConfiguration() == null) : this.modularSearchThemeConfiguration.equals(that.getModularSearchThemeConfiguration()))
          && ((this.outlineThemeConfiguration == null) ? (that.getOutlineThemeConfiguration() == null) : this.outlineThemeConfiguration.equals(that.getOutlineThemeConfiguration()))
          && ((this.thumbnailBarThemeConfiguration == null) ? (that.getThumbnailBarThemeConfiguration() == null) : this.thumbnailBarThemeConfiguration.equals(that.getThumbnailBarThemeConfiguration()))
          && ((this.thumbnailGridThemeConfiguration == null) ? (that.getThumbnailGridThemeConfiguration() == null) : this.thumbnailGridThemeConfiguration.equals(that.getThumbnailGridThemeConfiguration()))
          && ((this.documentThemeConfiguration == null) ? (that.getDocumentThemeConfiguration() == null) : this.documentThemeConfiguration.equals(that.getDocumentThemeConfiguration()));
    }
    // Anything that is not a PSPDFActivityConfiguration, including null, is unequal.
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-xor fold with the prime 1000003, one step per field, in the same field order
    // as equals.
    int h = 1;
    // Java int multiplication wraps silently on overflow, which this fold depends on. For example,
    // if configuration hashed to 0, h would be 1000003 after this step, and the next multiply
    // gives 1000003 × 1000003 = 1000006000009, which wraps to -721379959.
    h *= 1000003;
    h ^= configuration.hashCode();
    h *= 1000003;
    h ^= (activityClass == null) ? 0 : activityClass.hashCode();
    h *= 1000003;
    h ^= (activityExtras == null) ? 0 : activityExtras.hashCode();
    h *= 1000003;
    h ^= (activityTitle == null) ? 0 : activityTitle.hashCode();
    h *= 1000003;
    // Int fields are folded in as their raw value.
    h ^= layout;
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so a flag
    // contributes the same as its boxed Boolean would.
    h ^= immersiveMode ? 1231 : 1237;
    h *= 1000003;
    h ^= showPageNumberOverlay ? 1231 : 1237;
    h *= 1000003;
    h ^= thumbnailBarEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= thumbnailGridEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= searchEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= searchType;
    h *= 1000003;
    h ^= outlineEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= page;
    h *= 1000003;
    h ^= (actionBarIconsThemeConfiguration == null) ? 0 : actionBarIconsThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (inlineSearchThemeConfiguration == null) ? 0 : inlineSearchThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (modularSearchThemeConfiguration == null) ? 0 : modularSearchThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (outlineThemeConfiguration == null) ? 0 : outlineThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (thumbnailBarThemeConfiguration == null) ? 0 : thumbnailBarThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (thumbnailGridThemeConfiguration == null) ? 0 : thumbnailGridThemeConfiguration.hashCode();
    h *= 1000003;
    h ^= (documentThemeConfiguration == null) ? 0 : documentThemeConfiguration.hashCode();
    return h;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Goes through the getters in the same order the Parcel constructor reads. Primitives are
    // boxed here, so the reading side always finds an Integer or Boolean in each of those slots.
    dest.writeValue(getConfiguration());
    dest.writeValue(getActivityClass());
    dest.writeValue(getActivityExtras());
    dest.writeValue(getActivityTitle());
    dest.writeValue(getLayout());
    dest.writeValue(isImmersiveMode());
    dest.writeValue(isShowPageNumberOverlay());
    dest.writeValue(isThumbnailBarEnabled());
    dest.writeValue(isThumbnailGridEnabled());
    dest.writeValue(isSearchEnabled());
    dest.writeValue(getSearchType());
    dest.writeValue(isOutlineEnabled());
    dest.writeValue(page());
    dest.writeValue(getActionBarIconsThemeConfiguration());
    dest.writeValue(getInlineSearchThemeConfiguration());
    dest.writeValue(getModularSearchThemeConfiguration());
    dest.writeValue(getOutlineThemeConfiguration());
    dest.writeValue(getThumbnailBarThemeConfiguration());
    dest.writeValue(getThumbnailGridThemeConfiguration());
    dest.writeValue(getDocumentThemeConfiguration());
  }

}
