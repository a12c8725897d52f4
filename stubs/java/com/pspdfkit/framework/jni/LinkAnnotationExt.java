/*
 * Stands in for the native PDF engine: the link part of an annotation. Written from its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.Nullable;

/**
 * The action of a link annotation; Annotation.extLink() returns one for a link only.
 */
public final class LinkAnnotationExt {
    @Nullable private final Action mAction;

    LinkAnnotationExt(@Nullable Action action) {
        mAction = action;
    }

    /**
     * The link's action, or null if it has none or its target is not a page of the document.
     */
    @Nullable
    public final Action getAction() {
        return mAction;
    }
}
