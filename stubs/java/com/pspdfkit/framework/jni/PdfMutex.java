/*
 * Stands in for the native PDF engine: its global lock. Written from its callers; the engine's
 * work is handed on to Apache PDFBox, whose documents are not safe for concurrent use.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;

/**
 * The one lock every call into the engine holds.
 */
public final class PdfMutex {
    private static final Object MUTEX = new Object();

    @NonNull
    public static Object get() {
        return MUTEX;
    }
}
