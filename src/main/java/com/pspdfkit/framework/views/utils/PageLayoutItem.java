package com.pspdfkit.framework.views.utils;

/**
 * A page view the document view recycles through its {@link ViewPool}.
 */
public interface PageLayoutItem {

    /**
     * Drops everything the item holds for its current page, so it can be reused for another one.
     */
    void reset();
}
