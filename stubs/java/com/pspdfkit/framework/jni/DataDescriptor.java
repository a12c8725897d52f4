/*
 * Stands in for the native PDF engine: one input of a document to open. Written from its callers.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.Nullable;

/**
 * One input of Document.open: a file path or a data provider, with its user password. The
 * stand-in does not check content signatures, so contentSignature is kept but not used.
 */
public final class DataDescriptor {
    /*package*/ @Nullable final String mPath;
    /*package*/ @Nullable final DataProvider mProvider;
    /*package*/ @Nullable final String mPassword;
    /*package*/ @Nullable final String mContentSignature;

    public DataDescriptor(@Nullable String path, @Nullable DataProvider provider, @Nullable String password, @Nullable String contentSignature) {
        mPath = path;
        mProvider = provider;
        mPassword = password;
        mContentSignature = contentSignature;
    }
}
