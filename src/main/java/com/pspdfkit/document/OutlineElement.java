/*
 * Converts a native outline entry and its whole subtree into plain Java values when constructed.
 * The constructor reads the title, color, bold and italic flags and action, then recurses into
 * each native child. The full tree is therefore built eagerly and depth-first, and the getters
 * only return what was stored.
 */
package com.pspdfkit.document;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.framework.jni.Converters;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a document's outline (table of contents), with its child entries.
 */
public final class OutlineElement {

    @Nullable private final String title;
    private final int color;
    private final int style;
    @Nullable private final Action action;
    @NonNull private final List<OutlineElement> children = new ArrayList<>();

    public OutlineElement(@NonNull com.pspdfkit.framework.jni.OutlineElement element) {
        this.title = element.getTitle();
        this.color = element.getColor().getAarrggbbValue();
        // Typeface.BOLD is 1 and ITALIC is 2, so an entry that is both gives 3, which equals
        // BOLD_ITALIC, and an entry that is neither gives 0, which is NORMAL.
        this.style = (element.isBold() ? Typeface.BOLD : 0) | (element.isItalic() ? Typeface.ITALIC : 0);
        this.action = Converters.nativeActionToAction(element.getAction());
        // A null native child list leaves children empty, so getChildren() never returns null.
        if (element.getChildren() != null) {
            for (com.pspdfkit.framework.jni.OutlineElement child : element.getChildren()) {
                children.add(new OutlineElement(child));
            }
        }
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    /**
     * The title's color as ARGB. Opaque black (0xFF000000) means the entry has no color of its own.
     */
    public int getColor() {
        return color;
    }

    /**
     * The title's {@link Typeface} style: {@link Typeface#NORMAL}, {@link Typeface#BOLD},
     * {@link Typeface#ITALIC} or {@link Typeface#BOLD_ITALIC}.
     */
    public int getStyle() {
        return style;
    }

    /**
     * The action carried out when the entry is chosen, usually a
     * {@link com.pspdfkit.annotations.actions.GoToAction}; null if it has none.
     */
    @Nullable
    public Action getAction() {
        return action;
    }

    /**
     * The child entries; empty for a leaf.
     */
    @NonNull
    public List<OutlineElement> getChildren() {
        // Returns the stored list itself, so changes a caller makes to it show up in this element.
        return children;
    }

    @Override
    public String toString() {
        // Prints only the child count, so a deep tree does not produce a long string.
        return "OutlineElement{" +
                "title='" + title + '\'' +
                ", action=" + action +
                ", children=" + children.size() +
                '}';
    }
}
