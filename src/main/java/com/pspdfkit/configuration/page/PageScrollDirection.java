package com.pspdfkit.configuration.page;

/**
 * The direction in which pages follow each other.
 */
public enum PageScrollDirection {
    /** Pages are laid out side by side. */
    HORIZONTAL,
    /** Pages are laid out one below the other. */
    VERTICAL
}
