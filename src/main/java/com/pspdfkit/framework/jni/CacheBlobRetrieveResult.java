/*
 * Wraps the byte array produced by a cache lookup.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

public final class CacheBlobRetrieveResult {
    /*package*/ final byte[] mBlob;

    /**
     * The array is stored as passed, not copied, so later changes to it show through getBlob.
     */
    public CacheBlobRetrieveResult(@NonNull byte[] blob) {
        mBlob = blob;
    }

    @NonNull
    public final byte[] getBlob() {
        return mBlob;
    }
}
