/*
 * Stands in for the native PDF engine: the named part of an action. Written from its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * A named action: one of the PDF names NextPage, PrevPage, FirstPage, LastPage, or the viewer
 * names GoBack, GoForward and GoToPage. Other names have the type UNKNOWN.
 */
public final class NamedActionExt {
    @NonNull private final NamedActionType mNamedActionType;
    @NonNull private final String mNamedAction;

    NamedActionExt(@NonNull String namedAction) {
        mNamedAction = namedAction;
        switch (namedAction) {
            case "NextPage": mNamedActionType = NamedActionType.NEXTPAGE; break;
            case "PrevPage": mNamedActionType = NamedActionType.PREVIOUSPAGE; break;
            case "FirstPage": mNamedActionType = NamedActionType.FIRSTPAGE; break;
            case "LastPage": mNamedActionType = NamedActionType.LASTPAGE; break;
            case "GoBack": mNamedActionType = NamedActionType.GOBACK; break;
            case "GoForward": mNamedActionType = NamedActionType.GOFORWARD; break;
            case "GoToPage": mNamedActionType = NamedActionType.GOTOPAGE; break;
            default: mNamedActionType = NamedActionType.UNKNOWN; break;
        }
    }

    @NonNull
    public final NamedActionType getNamedActionType() {
        return mNamedActionType;
    }

    /**
     * The name as given in the document.
     */
    @NonNull
    public final String getNamedAction() {
        return mNamedAction;
    }
}
