/*
 * Stands in for the native PDF engine: its static entry points for rendering, the memory bitmap
 * cache and the license. Written from its callers; pages are rendered with Apache PDFBox.
 */
package com.pspdfkit.framework.jni;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.util.Version;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PSPDFKitNative {

    /**
     * Renders a page, scaled to width x height pixels, with its top-left corner at (x, y) in the
     * bitmap; what lies outside the bitmap is cut off. The page is drawn over the bitmap's pixels,
     * which callers erase to the paper color first.
     *
     * @param pagePtr The raw pointer of an open Page.
     */
    public static void renderPageToBitmap(long pagePtr, @NonNull Bitmap bitmap, int x, int y, int width, int height) {
        Page.fromRawPointer(pagePtr).render(bitmap, x, y, width, height);
    }

    /**
     * Nothing in the library renders a single annotation (AnnotationBitmapRenderer has no caller);
     * the stand-in doesn't serve it.
     */
    public static void renderAnnotationToBitmap(@NonNull Annotation annotation, @NonNull Bitmap bitmap, int x, int y, int width, int height) {
        throw PdfBoxAnnotation.notServed();
    }

    /**
     * A cached bitmap's pixels.
     */
    private static final class CachedBitmap {
        final int width;
        final int height;
        @NonNull final int[] pixels;

        CachedBitmap(int width, int height, @NonNull int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /** The memory cache, least recently used first. All access holds its lock. */
    private static final LinkedHashMap<String, CachedBitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    private static long cacheSize = 0;
    private static long maxCacheSize = 0;

    /**
     * Empties the memory cache and sets its size in bytes (4 per pixel). Nothing is cached
     * before the first call.
     */
    public static void initCache(int memoryBytes) {
        synchronized (cache) {
            cache.clear();
            cacheSize = 0;
            maxCacheSize = memoryBytes;
        }
    }

    /**
     * Copies the cached pixels of key into reusable.
     *
     * @return false if key is not cached, or was cached with another size than reusable's
     */
    public static boolean getFromCache(@NonNull String key, @NonNull Bitmap reusable) {
        synchronized (cache) {
            final CachedBitmap cached = cache.get(key);
            if (cached == null || cached.width != reusable.getWidth() || cached.height != reusable.getHeight()) {
                return false;
            }
            reusable.setPixels(cached.pixels, 0, cached.width, 0, 0, cached.width, cached.height);
            return true;
        }
    }

    /**
     * Stores a copy of the bitmap's pixels under key, dropping the least recently used entries
     * beyond the cache size.
     */
    public static void putToCache(@NonNull String key, @NonNull Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        synchronized (cache) {
            final CachedBitmap previous = cache.remove(key);
            if (previous != null) {
                cacheSize -= 4L * previous.pixels.length;
            }
            if (4L * pixels.length > maxCacheSize) {
                return;
            }
            cache.put(key, new CachedBitmap(width, height, pixels));
            cacheSize += 4L * pixels.length;
            for (Iterator<Map.Entry<String, CachedBitmap>> eldest = cache.entrySet().iterator(); cacheSize > maxCacheSize; ) {
                cacheSize -= 4L * eldest.next().getValue().pixels.length;
                eldest.remove();
            }
        }
    }

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
            cacheSize = 0;
        }
    }

    /**
     * The stand-in accepts no license key: it refuses every key.
     */
    public static boolean validateLicense(@Nullable String licenseKey) {
        return false;
    }

    /**
     * No license is ever active in the stand-in, so none is a demo license.
     */
    public static boolean isDemoLicense() {
        return false;
    }

    /**
     * The id of the active license; the stand-in has none.
     */
    @NonNull
    public static String lid() {
        return "";
    }

    /**
     * A short description of the engine.
     */
    @NonNull
    public static String lstr() {
        return "PDF engine stand-in on Apache PDFBox " + Version.getVersion() + ". No license is active.";
    }
}
