package com.pspdfkit.annotations.actions;

import android.support.annotation.NonNull;

/**
 * <p>This type of {@link Action} holds a URI.</p>
 */
public class URIAction extends Action{

    @NonNull private final String uri;

    /**
     * Creates an URI action with provided string.
     *
     * @param uri the uri string
     */
    public URIAction(@NonNull String uri) {
        // Stored as given, with no parsing or validation, so any string is accepted.
        this.uri = uri;
    }

    /**
     * Get the associated uri with this action
     *
     * @return the uri
     */
    @NonNull
    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "URIAction{" +
                "uri='" + uri + '\'' +
                '}';
    }

    @NonNull
    @Override
    public ActionType getType() {
        // Always URI for this action type.
        return ActionType.URI;
    }
}
