/*
 * Abstract Parcelable metadata type with one nullable getter per field and a factory that builds
 * the concrete instance from a string property map.
 */
package com.pspdfkit.document;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.HashMap;

public abstract class PSPDFDocumentMetadata implements Parcelable {

    /**
     * Looks up each field by an exact, case-sensitive key. A missing key gives null for that
     * field, other keys are ignored, and a null map throws NullPointerException.
     */
    public static PSPDFDocumentMetadata create(HashMap<String, String> properties) {
        return new AutoParcel_PSPDFDocumentMetadata(properties.get("Title"), properties.get("Author"), properties.get("Subject"),
                properties.get("Keywords"), properties.get("Creator"), properties.get("Producer"),
                properties.get("CreationDate"), properties.get("ModDate"));
    }

    @Nullable public abstract String getTitle();

    @Nullable public abstract String getAuthor();

    @Nullable public abstract String getSubject();

    @Nullable public abstract String getKeywords();

    @Nullable public abstract String getCreator();

    @Nullable public abstract String getProducer();

    @Nullable public abstract String getCreationDate();

    @Nullable public abstract String getModDate();
}
