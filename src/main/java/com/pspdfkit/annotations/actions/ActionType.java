package com.pspdfkit.annotations.actions;

/**
 * The kinds of {@link Action} the library carries out.
 */
public enum ActionType {
    /** Go to a page of the document, see {@link GoToAction}. */
    GOTO,
    /** Open a URI, see {@link URIAction}. */
    URI,
    /** A named navigation action, see {@link NamedAction}. */
    NAMED
}
