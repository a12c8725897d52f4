/*
 * Holds the library's global licence state and turns document sources into documents that are
 * opened lazily. initialize validates a key through the native layer and sets a static flag. Each
 * open method returns an Observable that defers all work until something subscribes. At that point
 * it checks the flag, resolves Uris to file paths and builds a document model, which PSPDFDocument
 * wraps. The single-Uri overload passes through the multi-Uri one, wrapping its password and
 * signature in singleton lists.
 */
package com.pspdfkit;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.exceptions.PSPDFInvalidLicenseException;
import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.model.PdfDocumentModel;
import com.pspdfkit.framework.utilities.ListUtils;
import com.pspdfkit.framework.utilities.UriPathResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;

/**
 * Entry point of the library. {@link #initialize(Context, String)} must succeed before documents
 * can be opened.
 */
public final class PSPDFKit {

    /**
     * Set only by a successful {@link #initialize(Context, String)}.
     */
    private static boolean initialized = false;

    /**
     * Private, so the class is used only through its static methods.
     */
    private PSPDFKit() {
    }

    /**
     * Initializes the library with a license key. It may be called repeatedly; every call checks
     * the given key again.
     *
     * @param context    Any context; only its application context is kept.
     * @param licenseKey The license key.
     * @throws PSPDFInvalidLicenseException if the key is not valid. {@link #isInitialized()} then
     *                                      stays as it was.
     */
    public static synchronized void initialize(@NonNull Context context, @Nullable String licenseKey) throws PSPDFInvalidLicenseException {
        // The context is stored before the key is checked, so it is kept even when validation
        // throws.
        FrameworkGlobals.setAppContext(context);
        if (!PSPDFKitNative.validateLicense(licenseKey)) {
            throw new PSPDFInvalidLicenseException("The license key is not valid.");
        }
        initialized = true;
    }

    /**
     * @return True once {@link #initialize(Context, String)} succeeded.
     */
    public static synchronized boolean isInitialized() {
        // Synchronized like initialize, so a thread reading the flag sees a finished
        // initialization.
        return initialized;
    }

    /**
     * Opens a document from a data provider. The document is opened on the thread that subscribes;
     * failures, such as a wrong password, are delivered to onError.
     */
    @NonNull
    public static Observable<PSPDFDocument> openDocumentAsync(@NonNull Context context, @NonNull final DataProvider dataProvider,
                                                              @Nullable final String password, @Nullable final String contentSignature) {
        // defer runs this factory again for each subscriber, so every subscription opens its own
        // document.
        return Observable.defer(new Func0<Observable<PSPDFDocument>>() {
            @Override
            public Observable<PSPDFDocument> call() {
                try {
                    // The licence is checked when something subscribes, not when the Observable is
                    // built. Its exception is not an IOException, so it is not caught here.
                    checkInitialized();
                    return Observable.just(PSPDFDocument.createFromInternalDocument(
                            new PdfDocumentModel(dataProvider, password, contentSignature)));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    /**
     * Opens a document from a Uri. The document is opened on the thread that subscribes; failures,
     * such as a wrong password, are delivered to onError.
     */
    @NonNull
    public static Observable<PSPDFDocument> openDocumentAsync(@NonNull Context context, @NonNull Uri documentUri,
                                                              @Nullable String password, @Nullable String contentSignature) {
        // The one Uri becomes a one-element list and goes through the same path resolution as
        // openDocumentsAsync.
        return openDocumentsAsync(context, Collections.singletonList(documentUri),
                ListUtils.toSingletonList(password), ListUtils.toSingletonList(contentSignature));
    }

    /**
     * Opens several documents as one merged document. The documents are opened on the thread that
     * subscribes; failures are delivered to onError.
     *
     * @param passwords         Passwords by the index of their Uri; may be null or shorter than the Uri list.
     * @param contentSignatures Content signatures by the index of their Uri; may be null or shorter than the Uri list.
     */
    @NonNull
    public static Observable<PSPDFDocument> openDocumentsAsync(@NonNull final Context context, @NonNull final List<Uri> documentUris,
                                                               @Nullable final List<String> passwords, @Nullable final List<String> contentSignatures) {
        return Observable.defer(new Func0<Observable<PSPDFDocument>>() {
            @Override
            public Observable<PSPDFDocument> call() {
                try {
                    checkInitialized();
                    // The paths keep the order of the Uris, and passwords and signatures are
                    // matched to documents by that order.
                    final ArrayList<String> paths = new ArrayList<>(documentUris.size());
                    for (Uri uri : documentUris) {
                        final String path = UriPathResolver.getPath(context, uri);
                        // One Uri that cannot be resolved fails the whole merge with an
                        // IOException naming it, and no document is opened.
                        if (path == null) {
                            throw new IOException("Could not resolve a file path for " + uri);
                        }
                        paths.add(path);
                    }
                    // Both lists are padded to the number of paths; a null list stays null.
                    return Observable.just(PSPDFDocument.createFromInternalDocument(new PdfDocumentModel(paths,
                            padToSize(passwords, paths.size()), padToSize(contentSignatures, paths.size()))));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    private static void checkInitialized() {
        if (!isInitialized()) {
            // This exception is unchecked, since the method declares nothing, so it escapes the
            // IOException catch in the defer factories.
            throw new PSPDFInvalidLicenseException("PSPDFKit has not been initialized with a valid license.");
        }
    }

    /**
     * The model reads one entry per document, so a shorter list is filled up with nulls.
     */
    @Nullable
    private static ArrayList<String> padToSize(@Nullable List<String> list, int size) {
        if (list == null) {
            return null;
        }
        // The list is copied, so the caller's list is never changed: ["a"] padded to 3 gives ["a",
        // null, null], and a list longer than size keeps all its entries.
        final ArrayList<String> padded = new ArrayList<>(list);
        while (padded.size() < size) {
            padded.add(null);
        }
        return padded;
    }
}
