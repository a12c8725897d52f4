package com.pspdfkit.configuration.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.ui.PSPDFActivity;
import com.pspdfkit.ui.PSPDFAppCompatActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows PSPDFActivity to be configured.
 * <p>
 * See {@link Builder} to find all the customization options available.
 */
public abstract class PSPDFActivityConfiguration implements Parcelable {

  /**
   * The possible search types.
   */
  @IntDef({SEARCH_INLINE, SEARCH_MODULAR})
  @Retention(RetentionPolicy.SOURCE)
  public @interface SearchType {}

  /**
   * These are the only values SearchType admits. IntDef with SOURCE retention is checked by lint
   * only, so nothing verifies the value at runtime.
   */
  public static final int SEARCH_INLINE = 1;
  public static final int SEARCH_MODULAR = 2;

  /**
   * The configuration builder for the PSPDFActivity.
   */
  public static class Builder {

    /** The document path passed on to the {@link PSPDFConfiguration}. */
    private final String documentPath;
    /**
     * The Builder constructor sets the defaults for most fields. Fields it leaves unset stay null:
     * activityClass, activityExtras, activityTitle, annotationRenderConfiguration and every theme
     * configuration.
     */
    private boolean invertColors;
    private boolean toGrayscale;
    private int backgroundColor;
    private int memoryCacheSize;
    private int diskCacheSize;
    private boolean showThumbnailBar;
    private boolean showThumbnailGrid;
    private boolean searchEnabled;
    private boolean outlineEnabled;
    /**
     * Kept as a class name rather than a Class object so the built configuration can be written
     * with Parcel.writeValue.
     */
    @Nullable private String activityClass;
    @Nullable private Bundle activityExtras;
    @Nullable private ThumbnailBarThemeConfiguration thumbnailBarThemeConfiguration;
    @Nullable private ThumbnailGridThemeConfiguration thumbnailGridThemeConfiguration;
    @Nullable private ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration;
    @Nullable private DocumentThemeConfiguration documentThemeConfiguration;
    private boolean showPageNumberOverlay;
    @LayoutRes private int layout;
    private boolean useImmersiveMode;
    @Nullable private String activityTitle;
    @SearchType private int searchType;
    private int page;
    @Nullable private InlineSearchThemeConfiguration inlineSearchThemeConfiguration;
    @Nullable private ModularSearchThemeConfiguration modularSearchThemeConfiguration;
    @Nullable private OutlineThemeConfiguration outlineThemeConfiguration;
    @Nullable private AnnotationRenderConfiguration annotationRenderConfiguration;
    private boolean loggingEnabled;
    private PageScrollDirection scrollDirection;
    private PageScrollMode scrollMode;
    private PageFitMode fitMode;

    /**
     * Set the activity that should be used to present the content.
     * <p>
     * Activity class must extend PSPDFActivity or PSPDFAppCompatActivity.
     *
     * @param activity The activity class to be used to present the content.
     * @return This builder.
     * @see PSPDFActivity
     * @see PSPDFAppCompatActivity
     */
    public Builder activity(@NonNull Class<? extends Activity> activity) {
      // Passes null extras, so calling this replaces any extras set by an earlier two-argument
      // call.
      return activity(activity, null);
    }

    /**
     * Set the activity that should be used to present the content.
     * <p>
     * Activity class must extend PSPDFActivity or PSPDFAppCompatActivity.
     *
     * @param activity       The activity class to be used to present the content
     * @param activityExtras Additional extras specific to the activity being used (can be null)
     * @return This builder.
     * @see PSPDFActivity
     * @see PSPDFAppCompatActivity
     */
    public Builder activity(@NonNull Class<? extends Activity> activity, Bundle activityExtras) {
      // Accepts subclasses of either base activity. Any other Activity class is rejected before a
      // field changes, so a failed call leaves the builder as it was. A null activity makes
      // isAssignableFrom throw NullPointerException.
      if (!PSPDFActivity.class.isAssignableFrom(activity) &&
          !PSPDFAppCompatActivity.class.isAssignableFrom(activity)) {
        throw new IllegalArgumentException(
            "Passed activity class must extend either PSPDFKitActivity or PSPDFKitAppCompatActivity!");
      }
      // The extras Bundle is stored by reference and reaches the built configuration without being
      // copied here.
      this.activityClass = activity.getName();
      this.activityExtras = activityExtras;
      return this;
    }

    /**
     * Represents the activity title.
     *
     * @param activityTitle The title.
     * @return This builder.
     */
    public Builder title(String activityTitle) {
      this.activityTitle = activityTitle;
      return this;
    }

    /**
     * Allows to change the layout id used for the activity.
     *
     * @param layout Layout used for the activity.
     * @return This builder.
     */
    public Builder layout(@LayoutRes int layout) {
      this.layout = layout;
      return this;
    }

    /**
     * Represents scroll direction.
     *
     * @param scrollDirection The {@link PageScrollDirection}.
     * @return This builder.
     */
    public Builder scrollDirection(PageScrollDirection scrollDirection) {
      // No null or value check here. build() hands this and the fit and scroll mode values to
      // PSPDFConfiguration.Builder unchanged.
      this.scrollDirection = scrollDirection;
      return this;
    }

    /**
     * Represents scroll mode.
     *
     * @param scrollMode The {@link PageScrollMode}.
     * @return This builder.
     */
    public Builder scrollMode(PageScrollMode scrollMode) {
      this.scrollMode = scrollMode;
      return this;
    }

    /**
     * Represents the fit mode.
     *
     * @param fitMode The {@link PageFitMode}.
     * @return This builder.
     */
    public Builder fitMode(PageFitMode fitMode) {
      this.fitMode = fitMode;
      return this;
    }

    /**
     * Set this to true if you want to invert all document colors.
     *
     * @param invertColors True if you want to invert all document colors.
     * @return This builder.
     */
    public Builder invertColors(boolean invertColors) {
      this.invertColors = invertColors;
      return this;
    }

    /**
     * Set this to true if you want to render all document colors in grayscale.
     *
     * @param toGrayscale True if you want to convert all document colors to grayscale.
     * @return This builder.
     */
    public Builder toGrayscale(boolean toGrayscale) {
      this.toGrayscale = toGrayscale;
      return this;
    }

    /**
     * Enables or disables logging. Enabled by default.
     *
     * @param loggingEnabled True to enable logging.
     * @return This builder.
     */
    public Builder loggingEnabled(boolean loggingEnabled) {
      this.loggingEnabled = loggingEnabled;
      return this;
    }

    /**
     * You can adjust the background color displayed if you like.
     *
     * @param backgroundColor The color to display as background.
     * @return This builder.
     */
    public Builder backgroundColor(int backgroundColor) {
      // An ARGB color int. The Builder constructor defaults it to Color.WHITE.
      this.backgroundColor = backgroundColor;
      return this;
    }

    /**
     * Allows to set memory cache size.
     * The default is: {@literal <DalvikHeapSize> / 4}.
     *
     * @param cacheSizeInBytes Size of memory cache size in bytes.
     * @return This builder.
     */
    public Builder memoryCacheSize(int cacheSizeInBytes) {
      // No range check here; build() forwards the byte count unchanged.
      this.memoryCacheSize = cacheSizeInBytes;
      return this;
    }

    /**
     * Allows to set disk cache size. The default is 0.
     *
     * @param cacheSizeInBytes Size of disk cache size in bytes.
     * @return This builder.
     */
    public Builder diskCacheSize(int cacheSizeInBytes) {
      this.diskCacheSize = cacheSizeInBytes;
      return this;
    }

    /**
     * Allows to set the immersive mode for the activity. Defaults to false.
     *
     * @param immersiveMode True to use immersive mode.
     * @return This builder.
     */
    public Builder useImmersiveMode(boolean immersiveMode) {
      this.useImmersiveMode = immersiveMode;
      return this;
    }

    /**
     * Don't show the page number overlay.
     *
     * @return This builder.
     */
    public Builder hidePageNumberOverlay() {
      this.showPageNumberOverlay = false;
      return this;
    }

    /**
     * Show the page number overlay.
     *
     * @return This builder.
     */
    public Builder showPageNumberOverlay() {
      this.showPageNumberOverlay = true;
      return this;
    }

    /**
     * Show the thumbnail bar.
     *
     * @return This builder.
     */
    public Builder showThumbnailBar() {
      this.showThumbnailBar = true;
      return this;
    }

    /**
     * Hide the thumbnail bar.
     *
     * @return This builder.
     */
    public Builder hideThumbnailBar() {
      this.showThumbnailBar = false;
      return this;
    }

    /**
     * Show the thumbnail grid.
     *
     * @return This builder.
     */
    public Builder showThumbnailGrid() {
      this.showThumbnailGrid = true;
      return this;
    }

    /**
     * Hide the thumbnail grid.
     *
     * @return This builder.
     */
    public Builder hideThumbnailGrid() {
      this.showThumbnailGrid = false;
      return this;
    }

    /**
     * Enable the searcher.
     *
     * @return This builder.
     */
    public Builder enableSearch() {
      this.searchEnabled = true;
      return this;
    }

    /**
     * Disable the searcher.
     *
     * @return This builder.
     */
    public Builder disableSearch() {
      this.searchEnabled = false;
      return this;
    }

    /**
     * Enable the outline.
     *
     * @return This builder.
     */
    public Builder enableOutline() {
      this.outlineEnabled = true;
      return this;
    }

    /**
     * Disable the outline.
     *
     * @return This builder.
     */
    public Builder disableOutline() {
      this.outlineEnabled = false;
      return this;
    }

    /**
     * Set the type of search. The default is {@code SEARCH_INLINE} for mobiles and
     * {@code SEARCH_MODULAR} for tablets.
     *
     * @param searchType The {@link SearchType}.
     * @return This builder.
     */
    public Builder setSearchType(@SearchType int searchType) {
      // Stored without validation: any int passes here despite the annotation.
      this.searchType = searchType;
      return this;
    }

    /**
     * Allows to set the page displayed on opening.
     *
     * @param page The page to be displayed first.
     * @return This builder.
     */
    public Builder page(int page) {
      // Not checked against the document's page count. The default is 0.
      this.page = page;
      return this;
    }

    /**
     * The icon theme for the action bar.
     *
     * @param actionBarIconsThemeConfiguration The action bar icon theme.
     * @return This builder.
     */
    public Builder actionBarIconsThemeConfiguration(
        ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration) {
      // Passing null clears a theme set earlier. The same applies to the other theme setters,
      // which all store the object by reference.
      this.actionBarIconsThemeConfiguration = actionBarIconsThemeConfiguration;
      return this;
    }

    /**
     * Used to customize the inline search theme configuration.
     *
     * @param inlineSearchThemeConfiguration Theme configuration for inline search.
     * @return This builder.
     */
    public Builder inlineSearchThemeConfiguration(
        InlineSearchThemeConfiguration inlineSearchThemeConfiguration) {
      this.inlineSearchThemeConfiguration = inlineSearchThemeConfiguration;
      return this;
    }

    /**
     * Used to customize the modular search theme configuration.
     *
     * @param modularSearchThemeConfiguration Theme configuration for modular search.
     * @return This builder.
     */
    public Builder modularSearchThemeConfiguration(
        ModularSearchThemeConfiguration modularSearchThemeConfiguration) {
      this.modularSearchThemeConfiguration = modularSearchThemeConfiguration;
      return this;
    }

    /**
     * Used to customize the outline theme configuration.
     *
     * @param outlineThemeConfiguration Theme configuration for outline.
     * @return This builder.
     */
    public Builder outlineThemeConfiguration(
        OutlineThemeConfiguration outlineThemeConfiguration) {
      this.outlineThemeConfiguration = outlineThemeConfiguration;
      return this;
    }

    /**
     * Used to customize the thumbnail bar theme configuration.
     *
     * @param configuration Theme configuration for thumbnail bar.
     * @return This builder.
     */
    public Builder thumbnailBarThemeConfiguration(
        ThumbnailBarThemeConfiguration configuration) {
      this.thumbnailBarThemeConfiguration = configuration;
      return this;
    }

    /**
     * Used to customize the thumbnail grid theme configuration.
     *
     * @param configuration Theme configuration for thumbnail grid.
     * @return This builder.
     */
    public Builder thumbnailGridThemeConfiguration(
        ThumbnailGridThemeConfiguration configuration) {
      this.thumbnailGridThemeConfiguration = configuration;
      return this;
    }

    /**
     * Used to customize the document theme configuration.
     *
     * @param configuration Theme configuration for document.
     * @return This builder.
     */
    public Builder documentThemeConfiguration(
        DocumentThemeConfiguration configuration) {
      this.documentThemeConfiguration = configuration;
      return this;
    }

    /**
     * Used to customize the annotation render configuration.
     *
     * @param configuration Annotation Render configuration.
     * @return This builder.
     */
    public Builder annotationRenderConfiguration(
        AnnotationRenderConfiguration configuration) {
      // Used only when build() creates the nested PSPDFConfiguration. It is not kept in a field of
      // the activity configuration.
      this.annotationRenderConfiguration = configuration;
      return this;
    }

    /**
     * Creates an instance of a configuration object using this builder's current values.
     *
     * @return A new {@link PSPDFActivityConfiguration} object.
     */
    public PSPDFActivityConfiguration build() {
      // A new PSPDFConfiguration is built on every call, so the builder can be reused, and later
      // setter calls do not alter configurations already built. Scroll, fit, color, cache,
      // annotation-rendering and logging settings live only in this nested object.
      PSPDFConfiguration pspdfConfiguration = new PSPDFConfiguration.Builder(documentPath)
          .scrollMode(scrollMode)
          .scrollDirection(scrollDirection)
          .fitMode(fitMode)
          .backgroundColor(backgroundColor)
          .memoryCacheSize(memoryCacheSize)
          .diskCacheSize(diskCacheSize)
          .invertColors(invertColors)
          .toGrayscale(toGrayscale)
          .annotationRenderConfiguration(annotationRenderConfiguration)
          .loggingEnabled(loggingEnabled)
          .build();

      // Arguments are positional and many share a type (six booleans, three ints), so a swapped
      // pair still compiles. The order must follow the AutoParcel_PSPDFActivityConfiguration
      // constructor parameter by parameter.
      return new AutoParcel_PSPDFActivityConfiguration(
          pspdfConfiguration,
          activityClass,
          activityExtras,
          activityTitle,
          layout,
          useImmersiveMode,
          showPageNumberOverlay,
          showThumbnailBar,
          showThumbnailGrid,
          searchEnabled,
          searchType,
          outlineEnabled,
          page,
          actionBarIconsThemeConfiguration,
          inlineSearchThemeConfiguration,
          modularSearchThemeConfiguration,
          outlineThemeConfiguration,
          thumbnailBarThemeConfiguration,
          thumbnailGridThemeConfiguration,
          documentThemeConfiguration
      );
    }


    /**
     * Sets every default that the setters may later override. The context is read only to choose
     * the search type and is not retained. documentPath is stored without a null check.
     */
    public Builder(@NonNull Context context, @NonNull String documentPath) {
      this.scrollDirection = PageScrollDirection.HORIZONTAL;
      this.scrollMode = PageScrollMode.PER_PAGE;
      this.fitMode = PageFitMode.FIT_TO_SCREEN;
      this.backgroundColor = Color.WHITE;
      this.invertColors = false;
      this.toGrayscale = false;
      this.loggingEnabled = true;
      // The bundled activity layout; layout() replaces it.
      this.layout = R.layout.pspdf__pdf_activity;
      this.useImmersiveMode = false;
      this.showPageNumberOverlay = true;
      this.showThumbnailBar = true;
      this.showThumbnailGrid = true;
      this.searchEnabled = true;
      this.outlineEnabled = true;
      this.page = 0;
      // Defaults to a quarter of the VM's maximum heap, in bytes.
      this.memoryCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE);
      this.diskCacheSize = 0;
      this.documentPath = documentPath;
      // The resource bool pspdf__is_tablet picks the default search type: modular when true,
      // inline otherwise. setSearchType() overrides it.
      this.searchType = context.getResources().getBoolean(R.bool.pspdf__is_tablet)
          ? SEARCH_MODULAR : SEARCH_INLINE;
    }
  }

  /**
   * Returns the configuration.
   */
  @NonNull public abstract PSPDFConfiguration getConfiguration();

  /**
   * Returns the activity class.
   */
  @Nullable public abstract String getActivityClass();

  /**
   * Returns the activity extras.
   */
  @Nullable public abstract Bundle getActivityExtras();

  /**
   * Returns the activity title.
   */
  @Nullable public abstract String getActivityTitle();

  /**
   * Returns the layout.
   */
  @LayoutRes public abstract int getLayout();

  /**
   * Returns true if immersive mode is enabled.
   */
  public abstract boolean isImmersiveMode();

  /**
   * Returns true if show page number overlay is enabled.
   */
  public abstract boolean isShowPageNumberOverlay();

  /**
   * Returns true if thumbnail bar is enabled.
   */
  public abstract boolean isThumbnailBarEnabled();

  /**
   * Returns true if thumbnail grid is enabled.
   */
  public abstract boolean isThumbnailGridEnabled();

  /**
   * Returns true if search is enabled.
   */
  public abstract boolean isSearchEnabled();

  /**
   * Returns the search type.
   *
   * @see SearchType
   */
  @SearchType public abstract int getSearchType();

  /**
   * Returns true if outline is enabled.
   */
  public abstract boolean isOutlineEnabled();

  /**
   * Returns the page number that is displayed initially.
   */
  public abstract int page();

  /**
   * Returns the configuration for action bar icons.
   */
  @Nullable public abstract ActionBarIconsThemeConfiguration getActionBarIconsThemeConfiguration();

  /**
   * Returns the configuration for inline search.
   */
  @Nullable public abstract InlineSearchThemeConfiguration getInlineSearchThemeConfiguration();

  /**
   * Returns the configuration for modular search.
   */
  @Nullable public abstract ModularSearchThemeConfiguration getModularSearchThemeConfiguration();

  /**
   * Returns the configuration for outline.
   */
  @Nullable public abstract OutlineThemeConfiguration getOutlineThemeConfiguration();

  /**
   * Returns the configuration for thumbnail bar.
   */
  @Nullable public abstract ThumbnailBarThemeConfiguration getThumbnailBarThemeConfiguration();

  /**
   * Returns the configuration for thumbnail grid.
   */
  @Nullable public abstract ThumbnailGridThemeConfiguration getThumbnailGridThemeConfiguration();

  /**
   * Returns the configuration for document.
   */
  @Nullable public abstract DocumentThemeConfiguration getDocumentThemeConfiguration();

}
