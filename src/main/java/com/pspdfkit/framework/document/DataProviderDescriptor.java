/*
 * Adapts a public document data provider to the internal provider type by forwarding reads, size
 * and UID queries unchanged, and maps closing onto the public provider's release.
 */
package com.pspdfkit.framework.document;

import com.pspdfkit.framework.jni.DataProvider;

/**
 * This class is used for bridging DataProvider from public API to the internal DataProvider.
 */
public final class DataProviderDescriptor extends DataProvider {
    private final com.pspdfkit.document.DataProvider publicProvider;

    public DataProviderDescriptor(com.pspdfkit.document.DataProvider publicProvider) {
        this.publicProvider = publicProvider;
    }

    @Override
    public final byte[] read(long offset, long amount) {
        return publicProvider.read(offset, amount);
    }

    @Override
    public final long getSize() {
        return publicProvider.getSize();
    }

    @Override
    public final String getUid() {
        return publicProvider.getUid();
    }

    @Override
    public final void close() {
        // Closing the internal provider releases the wrapped public provider and does nothing
        // else.
        publicProvider.release();
    }
}
