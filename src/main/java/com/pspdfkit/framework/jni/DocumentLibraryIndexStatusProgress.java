/*
 * Pairs a document's DocumentLibraryIndexStatus with a float indexing progress. Both values are
 * immutable and readable through getters.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

public final class DocumentLibraryIndexStatusProgress {
    /*package*/ final DocumentLibraryIndexStatus mIndexStatus;
    /*package*/ final float mProgress;

    /**
     * progress is stored without any range check, so its scale is whatever the caller supplies.
     */
    public DocumentLibraryIndexStatusProgress(@NonNull DocumentLibraryIndexStatus indexStatus, float progress) {
        mIndexStatus = indexStatus;
        mProgress = progress;
    }

    /**
     * Index status of the document
     * */
    @NonNull
    public final DocumentLibraryIndexStatus getIndexStatus() {
        return mIndexStatus;
    }

    /**
     * Indexing progress of the document
     * */
    public final float getProgress() {
        return mProgress;
    }
}
