/*
 * Pairs a parsed NamedActionType with the name exactly as the document gave it; both are fixed at
 * construction, and getType always returns NAMED. Keeping the raw string means a caller can still
 * see the name when the type is UNKNOWN.
 */
package com.pspdfkit.annotations.actions;

import android.support.annotation.NonNull;

/**
 * <p>This type of {@link Action} carries out a predefined navigation, named in the document.</p>
 */
public class NamedAction extends Action {

    /**
     * The named actions. The engine's named-action enum declares the same constants in the same
     * order, as they are mapped by ordinal.
     */
    public enum NamedActionType {
        /** A name the library does not act on. */
        UNKNOWN,
        /**
         * Because the engine's values are mapped by ordinal, adding, removing or reordering a
         * constant here shifts every mapping after it.
         */
        NEXTPAGE,
        PREVIOUSPAGE,
        FIRSTPAGE,
        LASTPAGE,
        GOBACK,
        GOFORWARD,
        GOTOPAGE
    }

    @NonNull private final NamedActionType namedActionType;
    @NonNull private final String actionString;

    /**
     * Creates a named action.
     *
     * @param namedActionType the type of the named action
     * @param actionString the name as given in the document
     */
    public NamedAction(@NonNull NamedActionType namedActionType, @NonNull String actionString) {
        this.namedActionType = namedActionType;
        this.actionString = actionString;
    }

    @NonNull
    public NamedActionType getNamedActionType() {
        return namedActionType;
    }

    /**
     * Get the name as given in the document.
     *
     * @return the action string
     */
    @NonNull
    public String getActionString() {
        return actionString;
    }

    @Override
    public String toString() {
        // The action string is quoted so that leading or trailing spaces stay visible in logs.
        return "NamedAction{" +
                "namedActionType=" + namedActionType +
                ", actionString='" + actionString + '\'' +
                '}';
    }

    @NonNull
    @Override
    public ActionType getType() {
        return ActionType.NAMED;
    }
}
