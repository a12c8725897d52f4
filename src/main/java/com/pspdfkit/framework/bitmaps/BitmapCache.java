/*
 * Caches rendered bitmaps in two layers: a native memory cache and, when diskCacheSize is
 * positive, a file cache under the app cache directory. CacheTransformer wraps a rendering
 * Observable so each key is looked up in memory, then on disk, and only on a double miss is the
 * source subscribed. Its result is put into memory and written to disk as a JPEG in the
 * background. initialize runs lazily on each lookup but does its work once until rebuild resets
 * it. diskLock is static, so it serializes disk access across all instances.
 */
package com.pspdfkit.framework.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.pspdfkit.framework.jni.CacheFactory;
import com.pspdfkit.framework.jni.CacheFilePutOptions;
import com.pspdfkit.framework.jni.CacheFileRetrieveResult;
import com.pspdfkit.framework.jni.FileCache;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.utilities.ExecutorHolder;
import com.pspdfkit.framework.utilities.PdfLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action0;
import rx.functions.Func1;

public final class BitmapCache {

    /**
     * Guards every read and write of diskCache and the files it manages; rebuild and initialize
     * take it inside the instance lock.
     */
    public static final Object diskLock = new Object();

    @Nullable
    public FileCache diskCache;

    final Context appContext;

    /**
     * Both sizes are read only by the first initialize, so they must be set before the first
     * lookup.
     */
    public int memoryCacheSize = 15 * 1024 * 1024;
    /**
     * Zero or less keeps the disk layer off; initialize creates it only for a positive size.
     */
    public int diskCacheSize = 0;

    public BitmapCache(final Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public boolean initialized = false;

    /**
     * The memory layer is always built; PSPDFFragment rebuilds it when its size changes.
     */
    public boolean memoryCacheEnabled = true;

    /**
     * Drops both layers, so the next lookup builds them again with the current sizes. Files
     * already in the disk cache stay there.
     */
    public final synchronized void rebuild() {
        synchronized (diskLock) {
            diskCache = null;
        }
        initialized = false;
    }

    final synchronized void initialize() {
        if (!initialized) {
            // Set before the setup work, so a disk setup that fails with IOException is not tried
            // again until rebuild clears the flag.
            initialized = true;

            PSPDFKitNative.initCache(memoryCacheSize);
            try {
                if (diskCacheSize > 0) {
                    // We need to synchronize this for MT-Safety.
                    synchronized (diskLock) {
                        File cacheDirectory = new File(appContext.getCacheDir(), "pspdfkit");
                        if (!cacheDirectory.exists()) {
                            if (!cacheDirectory.mkdirs()) {
                                throw new IOException("Failed to create PSPDFKit cache directory.");
                            }
                        }
                        // The file cache gets the pspdfkit subdirectory, the configured size and
                        // FileSystemCacheOperations for its file access.
                        diskCache = CacheFactory.createDiskFileCache(cacheDirectory.getAbsolutePath(), diskCacheSize, 27924, new FileSystemCacheOperations());
                    }
                }
            } catch (IOException e) {
                // A disk failure leaves diskCache null and the memory layer working, so lookups
                // simply skip the disk step.
                PdfLog.logWarn("PSPDFKit.BitmapCache", "Could not initialize disk cache, operating without it!");
            }
        }
    }

    public final class CacheTransformer implements Observable.Transformer<Bitmap, Bitmap> {

        private final Observable<String> keyObservable;
        final Bitmap reusableBitmap;

        public CacheTransformer(final Observable<String> keyObservable, Bitmap reusableBitmap) {
            this.keyObservable = keyObservable;
            this.reusableBitmap = reusableBitmap;
        }

        @Override
        public Observable<Bitmap> call(final Observable<Bitmap> source) {
            // Each key emitted runs a separate lookup; on a miss the source is subscribed again
            // for that key.
            return this.keyObservable.flatMap(new Func1<String, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(final String key) {
                    // Called per key so the cache is set up on the first lookup rather than at
                    // construction.
                    initialize();

                    // Check memory cache first.
                    if (PSPDFKitNative.getFromCache(key, reusableBitmap)) {
                        // On a memory hit the reusableBitmap object itself is emitted, so every
                        // hit through this transformer yields that same instance.
                        return Observable.just(reusableBitmap);
                    }

                    // If we have a disk cache, check it too.
                    Bitmap fromDisk = getFromDiskCache(key, reusableBitmap);
                    // A disk hit is copied into the memory layer so the next lookup of the key
                    // stops at the first check.
                    if (fromDisk != null) {
                        // Let the JNI layer cache it in memory cache.
                        PSPDFKitNative.putToCache(key, fromDisk);
                        return Observable.just(fromDisk);
                    }

                    return source.map(new Func1<Bitmap, Bitmap>() {
                                          @Override
                                          public Bitmap call(final Bitmap bitmap) {
                                              // Let the JNI layer cache it in memory cache.
                                              PSPDFKitNative.putToCache(key, bitmap);
                                              // Unlocked quick check; it is repeated under
                                              // diskLock before writing because rebuild or clear
                                              // may null the field meanwhile.
                                              if (diskCache != null) {
                                                  // Each rendered bitmap gets its own worker on the IO
                                                  // executor, so the disk write does not delay
                                                  // emitting the bitmap.
                                                  final Scheduler.Worker worker = ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(1).createWorker();
                                                  worker.schedule(new Action0() {
                                                      @Override
                                                      public void call() {
                                                          try {
                                                              // Create file in the cache.
                                                              synchronized (diskLock) {
                                                                  File cacheDir = appContext.getCacheDir();
                                                                  // The JPEG is first written to a temporary file
                                                                  // named by the current time in the cache directory
                                                                  // root, then handed to the disk cache under the key.
                                                                  final String tempPath = new File(cacheDir, "pspdf_" + String.valueOf(System.currentTimeMillis()) + ".jpg").getAbsolutePath();
                                                                  if (tempPath != null && diskCache != null) {
                                                                      final FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
                                                                      bitmap.compress(Bitmap.CompressFormat.JPEG, 97, fileOutputStream);
                                                                      fileOutputStream.close();
                                                                      final CacheFilePutOptions options = new CacheFilePutOptions(true);
                                                                      diskCache.put(key, tempPath, options);
                                                                  }
                                                              }
                                                          } catch (IOException e) {
                                                              PdfLog.logErrorLevel(0, "PSPDFKit.BitmapCache", "Failed to save pageBitmap " + key + " to disk cache!");
                                                          } finally {
                                                              // Releases the one-shot worker whether the write
                                                              // succeeded or failed.
                                                              worker.unsubscribe();
                                                          }
                                                      }
                                                  });
                                              }
                                              return bitmap;
                                          }
                                      }
                    );
                }
            }).subscribeOn(ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(5));
        }
    }

    @Nullable
    final Bitmap getFromDiskCache(final String key, Bitmap reusableBitmap) {
        // Unlocked early exit; the null check is repeated under the lock since the field can
        // change between the two.
        if (diskCache == null) {
            return null;
        }

        synchronized (diskLock) {
            if (diskCache != null && diskCache.hasEntry(key)) {
                try {
                    final CacheFileRetrieveResult result = diskCache.get(key);
                    Bitmap bitmap = null;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inMutable = true;
                    options.inSampleSize = 1;
                    // Decoding into reusableBitmap avoids an allocation; an incompatible bitmap
                    // makes the decode throw, which is caught so the plain retry below runs.
                    options.inBitmap = reusableBitmap;
                    try {
                        bitmap = BitmapFactory.decodeFile(result.getFilePath(), options);
                    } catch (IllegalArgumentException e) {
                        // Reusing the bitmap failed.
                    }
                    if (bitmap == null) {
                        // Retry without reusing bitmap.
                        options.inBitmap = null;
                        bitmap = BitmapFactory.decodeFile(result.getFilePath(), options);
                    }
                    if (bitmap == null) {
                        PdfLog.logErrorLevel(0, "PSPDFKit.BitmapCache", "Failed to decode image " + key + " from disk cache!");
                    }
                    return bitmap;
                } catch (RuntimeException e) {
                    // Any runtime failure in the cache read or the decode counts as a miss, so the
                    // caller renders from the source instead.
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Clears the native memory cache.
     */
    public static void clearAll() {
        // Disk cache files are left untouched, and no instance is needed.
        PSPDFKitNative.clearCache();
    }

    /**
     * Empties the disk cache and drops it, then clears memory. initialized is not reset, so the
     * disk layer stays absent until rebuild is called.
     */
    public final void clear() {
        if (diskCache != null) {
            synchronized (diskLock) {
                diskCache.clear();
                diskCache = null;
            }
        }
        PSPDFKitNative.clearCache();
    }

}
