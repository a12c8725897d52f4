/*
 * Stands in for the native PDF engine: an open document. Written from its callers; the work is
 * handed on to Apache PDFBox.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A document opened from one or more inputs. Several inputs make one document whose page indices
 * run across all inputs in order. All calls are made while holding PdfMutex.
 */
public abstract class Document {

    /**
     * Opens the inputs as one document.
     *
     * @throws RuntimeException if an input can't be opened. The message starts with
     * "Invalid password" if a password is wrong or missing.
     */
    @NonNull
    public static Document open(@NonNull ArrayList<DataDescriptor> descriptors) {
        return new CppProxy(descriptors);
    }

    public abstract int getPageCount();
    @NonNull public abstract Size getPageSize(int pageIndex);
    /**
     * The document information of the first input; dates are kept as the PDF strings.
     */
    @NonNull public abstract HashMap<String, String> getMetadata();
    @NonNull public abstract OutlineParser getOutlineParser();
    @NonNull public abstract String getTitle();
    @NonNull public abstract AnnotationManager getAnnotationManager();
    @NonNull public abstract Page getPage(int pageIndex);

    /**
     * Holds the PDFBox documents; destroy() closes them and the data providers.
     */
    public static final class CppProxy extends Document {
        /** Bytes read from a data provider at a time. */
        private static final int READ_CHUNK = 64 * 1024;

        /*package*/ final List<PDDocument> sources = new ArrayList<>();
        /*package*/ final List<PDFRenderer> renderers = new ArrayList<>();
        /** For each input, the index of its first page in the whole document. */
        private final List<Integer> firstPages = new ArrayList<>();
        private final List<DataProvider> providers = new ArrayList<>();
        private int pageCount = 0;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(@NonNull ArrayList<DataDescriptor> descriptors) {
            try {
                for (DataDescriptor descriptor : descriptors) {
                    // PDFBox tries the empty user password when none is given.
                    final String password = descriptor.mPassword == null ? "" : descriptor.mPassword;
                    final PDDocument source = descriptor.mProvider == null
                            ? PDDocument.load(new File(descriptor.mPath), password)
                            : PDDocument.load(readAll(descriptor.mProvider), password);
                    sources.add(source);
                    renderers.add(new PDFRenderer(source));
                    firstPages.add(pageCount);
                    pageCount += source.getNumberOfPages();
                    if (descriptor.mProvider != null) {
                        providers.add(descriptor.mProvider);
                    }
                }
            } catch (InvalidPasswordException e) {
                closeSources();
                throw new RuntimeException("Invalid password: " + e.getMessage());
            } catch (IOException e) {
                closeSources();
                throw new RuntimeException("Could not open the document: " + e.getMessage());
            }
        }

        @NonNull
        private static byte[] readAll(@NonNull DataProvider provider) throws IOException {
            final long size = provider.getSize();
            if (size > Integer.MAX_VALUE) {
                throw new IOException("The data of " + size + " bytes is too large.");
            }
            final byte[] data = new byte[(int) size];
            int offset = 0;
            while (offset < data.length) {
                final byte[] chunk = provider.read(offset, Math.min(READ_CHUNK, data.length - offset));
                if (chunk.length == 0) {
                    throw new IOException("The data provider returned no data at offset " + offset + ".");
                }
                System.arraycopy(chunk, 0, data, offset, Math.min(chunk.length, data.length - offset));
                offset += chunk.length;
            }
            return data;
        }

        private void closeSources() {
            for (PDDocument source : sources) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Closes the PDFBox documents and the data providers. Runs at most once.
         */
        public final void destroy() {
            if (!destroyed.getAndSet(true)) {
                closeSources();
                for (DataProvider provider : providers) {
                    provider.close();
                }
            }
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Size getPageSize(int pageIndex) {
            return getPage(pageIndex).mSize;
        }

        @NonNull
        @Override
        public HashMap<String, String> getMetadata() {
            final HashMap<String, String> metadata = new HashMap<>();
            final PDDocumentInformation information = sources.get(0).getDocumentInformation();
            for (String key : information.getMetadataKeys()) {
                final String value = information.getCustomMetadataValue(key);
                if (value != null) {
                    metadata.put(key, value);
                }
            }
            return metadata;
        }

        @NonNull
        @Override
        public OutlineParser getOutlineParser() {
            return new OutlineParser(this);
        }

        @NonNull
        @Override
        public String getTitle() {
            final String title = sources.get(0).getDocumentInformation().getTitle();
            return title == null ? "" : title;
        }

        @NonNull
        @Override
        public AnnotationManager getAnnotationManager() {
            return new PdfBoxAnnotationManager(this);
        }

        @NonNull
        @Override
        public Page getPage(int pageIndex) {
            int input = firstPages.size() - 1;
            while (input > 0 && firstPages.get(input) > pageIndex) {
                input--;
            }
            return new Page(this, sources.get(input), renderers.get(input), pageIndex - firstPages.get(input), pageIndex);
        }

        /**
         * The index in the whole document of a destination's page in the given input, or -1 if
         * it is not a page of that input.
         */
        /*package*/ int pageIndexOf(@NonNull PDDocument source, @Nullable PDDestination destination) throws IOException {
            if (destination instanceof PDNamedDestination) {
                destination = source.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
            }
            if (!(destination instanceof PDPageDestination)) {
                return -1;
            }
            final int index = ((PDPageDestination) destination).retrievePageNumber();
            return index < 0 || index >= source.getNumberOfPages() ? -1 : firstPages.get(sources.indexOf(source)) + index;
        }
    }
}
