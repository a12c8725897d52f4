package com.pspdfkit.configuration.page;

/**
 * How scrolling moves through the pages.
 */
public enum PageScrollMode {
    /** Scrolling snaps to one page at a time. */
    PER_PAGE,
    /** Pages scroll freely. */
    CONTINUOUS
}
