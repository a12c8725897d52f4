/*
 * Helpers shared by the document tests. The two `open` overloads build the document model from
 * file paths or from a byte-array data provider, and wrap it in the public document type.
 * `BytesProvider` lets a test pick the UID that the render cache keys on, which is how the cache
 * tests make two different files look like one document. `darkPixels` turns a rendered bitmap into
 * a count that tests compare against a threshold or zero.
 */
package com.pspdfkit.document;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pspdfkit.framework.model.PdfDocumentModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens test PDFs as the library does (a PdfDocumentModel wrapped by PSPDFDocument), serves bytes as a
 * DataProvider, and counts dark pixels of rendered pages.
 */
public final class TestDocuments {

    /**
     * The files' paths are passed in the given order; the two nulls are the model's remaining
     * constructor arguments.
     */
    public static PSPDFDocument open(File... files) throws IOException {
        final ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return PSPDFDocument.createFromInternalDocument(new PdfDocumentModel(paths, null, null));
    }

    public static PSPDFDocument open(BytesProvider provider) throws IOException {
        return PSPDFDocument.createFromInternalDocument(new PdfDocumentModel(provider, null, null));
    }

    /** Pixels of the rectangle [left, right) x [top, bottom) darker than mid grey. */
    public static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Counts pixels whose red, green and blue sum to less than 384, an average below 128. Pure
        // black counts and pure white does not.
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                final int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) dark++;
            }
        }
        return dark;
    }

    /** The bytes of a file under a UID of the test's choosing; reads exactly (offset, count). */
    public static final class BytesProvider extends DataProvider {
        private final byte[] data;
        private final String uid;
        /**
         * Set by `release()` and never read here, so a test can check that the document released
         * its provider.
         */
        public boolean released = false;

        public BytesProvider(File file, String uid) throws IOException {
            this.data = Files.readAllBytes(file.toPath());
            this.uid = uid;
        }

        @Override
        public void release() {
            released = true;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public byte[] read(long offset, long count) {
            // The end is capped at the data's length, so a read that runs past the end returns a
            // shorter array; for example, with 1000 bytes, offset 990 and count 20 give 10 bytes.
            return Arrays.copyOfRange(data, (int) offset, (int) Math.min(data.length, offset + count));
        }
    }
}
