package com.pspdfkit.configuration.page;

/**
 * How pages are fitted into the view.
 */
public enum PageFitMode {
    /** The whole page is visible. */
    FIT_TO_SCREEN,
    /** The page fills the width of the view. */
    FIT_TO_WIDTH
}
