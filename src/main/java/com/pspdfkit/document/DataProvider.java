package com.pspdfkit.document;

/**
 * Supplies a document's raw bytes by offset, together with their total size and a UID for the
 * data.
 */
public abstract class DataProvider {

    public abstract void release();

    /**
     * Returns the total size of the current data container.
     *
     * @return     Total size in bytes.
     */
    public abstract long getSize();

    /**
     * Returns a unique ID for the current data.
     *
     * @return     The data file UID.
     */
    public abstract String getUid();

    /**
     * Reads a number of bytes from the current data container.
     *
     * @param      offset  The data offset (from the start of the container) to start
     *                     reading from.
     * @param      count   The number of bytes to read.
     *
     * @return     The requested bytes.
     */
    public abstract byte[] read(long offset, long count);
}
