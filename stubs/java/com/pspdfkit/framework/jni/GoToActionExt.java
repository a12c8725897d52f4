/*
 * Stands in for the native PDF engine: the go-to part of an action. Written from its callers.
 */
package com.pspdfkit.framework.jni;

/**
 * The target of a go-to action.
 */
public final class GoToActionExt {
    private final long mPageIndex;

    GoToActionExt(long pageIndex) {
        mPageIndex = pageIndex;
    }

    /**
     * The 0-based index of the target page in the whole (merged) document.
     */
    public final long getPageIndex() {
        return mPageIndex;
    }
}
