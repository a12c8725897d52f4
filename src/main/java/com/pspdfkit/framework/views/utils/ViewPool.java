/*
 * A last-in first-out store of recycled page views, plus an interface for creating new ones.
 */
package com.pspdfkit.framework.views.utils;

import java.util.Stack;

/**
 * Holds recycled page views until they are reused.
 *
 * @param <T> type of the pooled views.
 */
public final class ViewPool<T> {

    /** Creates a new page view when the pool is empty. */
    public interface Factory {
        /**
         * Returns Object rather than T, so the caller casts the result.
         */
        Object createPageView();
    }

    /** The recycled views. The owner caps its size. */
    public final Stack<T> views = new Stack<T>();
}
