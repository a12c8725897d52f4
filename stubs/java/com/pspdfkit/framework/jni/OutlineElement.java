/*
 * Stands in for the native PDF engine: an entry of a document's outline. Written from its
 * callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * An outline entry with its child entries. The root, from OutlineParser.getOutline(), has no
 * title and holds the top-level entries.
 */
public final class OutlineElement {
    @Nullable private final String mTitle;
    @NonNull private final Color mColor;
    private final boolean mBold;
    private final boolean mItalic;
    @Nullable private final Action mAction;
    @NonNull private final ArrayList<OutlineElement> mChildren;

    OutlineElement(@Nullable String title, @NonNull Color color, boolean bold, boolean italic, @Nullable Action action, @NonNull ArrayList<OutlineElement> children) {
        mTitle = title;
        mColor = color;
        mBold = bold;
        mItalic = italic;
        mAction = action;
        mChildren = children;
    }

    @Nullable
    public final String getTitle() {
        return mTitle;
    }

    /**
     * The title's color; opaque black unless the document gives one.
     */
    @NonNull
    public final Color getColor() {
        return mColor;
    }

    public final boolean isBold() {
        return mBold;
    }

    public final boolean isItalic() {
        return mItalic;
    }

    @Nullable
    public final Action getAction() {
        return mAction;
    }

    @NonNull
    public final ArrayList<OutlineElement> getChildren() {
        return mChildren;
    }
}
