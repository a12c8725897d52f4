package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * Provides custom data to the native layer.
 */
public abstract class DataProvider {
    /**
     * Returns total size of data that the provider provides.
     *
     * @return Size of data to be read by the provider.
     */
    public abstract long getSize();

    /**
     * Returns unique id for the data provider.
     */
    @NonNull
    public abstract String getUid();

    /**
     * Read part of the data for the implemented data provider.
     *
     * @param offset Absolute offset at which the data should be read from.
     * @param size Size of the data to be read.
     * @return Data that the provider provides.
     */
    @NonNull
    public abstract byte[] read(long offset, long size);

    /**
     * Has no return value, so a failure while closing cannot be reported back.
     */
    public abstract void close();

}
