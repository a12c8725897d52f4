package com.pspdfkit.framework.document;

import android.content.Context;
import android.graphics.Bitmap;

import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.model.PdfDocumentModel;
import com.pspdfkit.framework.utilities.BitmapUtils;
import com.pspdfkit.framework.utilities.ExecutorHolder;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Renders document pages into bitmaps supplied by the caller, on the render thread pool.
 */
public final class DocumentPageRenderer {

    public static Observable<Bitmap> renderHighPriority(final Context context, final PdfDocumentModel document,
                                                        final int pageIndex, final Bitmap bitmap, final int backgroundColor,
                                                        final boolean invertColors, boolean desaturateColors) {
        // Same rendering as renderLowPriority, scheduled at priority 5 instead of 3.
        return renderWithPriority(5, context, document, pageIndex, bitmap, backgroundColor, invertColors, desaturateColors);
    }

    public static Observable<Bitmap> renderLowPriority(final Context context, final PdfDocumentModel document,
                                                       final int pageIndex, final Bitmap bitmap, final int backgroundColor,
                                                       final boolean invertColors, boolean desaturateColors) {
        return renderWithPriority(3, context, document, pageIndex, bitmap, backgroundColor, invertColors, desaturateColors);
    }

    private static Observable<Bitmap> renderWithPriority(int priority, final Context context, final PdfDocumentModel document,
                                                         final int pageIndex, final Bitmap bitmap, final int backgroundColor,
                                                         final boolean invertColors, final boolean desaturateColors) {
        // The key is built in defer, so getPageUid runs only when the cache transformer subscribes
        // to it.
        Observable<String> keyObservable = Observable
                .defer(new Func0<Observable<String>>() {
                    @Override
                    public Observable<String> call() {
                        final String pageUid = document.getPageUid(pageIndex);
                        // The key combines width, height, negated background color and the flags,
                        // e.g. 800x600 on white (-1) with inversion gives "_800x600_1i". Each
                        // parameter that changes the output pixels must be part of the key.
                        final String renderParams = "_" + Integer.toString(bitmap.getWidth()) + "x" +
                                Integer.toString(bitmap.getHeight()) + "_" +
                                Integer.toString(-backgroundColor) + (desaturateColors ? "g" : "") + (invertColors ? "i" : "");

                        return Observable.just(pageUid + renderParams);
                    }
                });

        // The bitmap is rendered on the render scheduler, then emitted on the IO scheduler at the
        // same priority, where the cache transformer runs. single() signals an error unless
        // exactly one bitmap arrives.
        return Observable.just(bitmap)
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmap) {
                        // The bitmap is cleared to the background first, so no earlier pixels
                        // remain under the rendered page.
                        bitmap.eraseColor(backgroundColor);

                        // Every native render holds the global PdfMutex, so only one runs at a
                        // time.
                        synchronized (PdfMutex.get()) {
                            PSPDFKitNative.renderPageToBitmap(document.getPage(pageIndex).getNativePage().getRawPointer(),
                                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        }

                        // When both flags are set, desaturation is applied before inversion.
                        if (desaturateColors) {
                            BitmapUtils.desaturate(bitmap);
                        }

                        if (invertColors) {
                            BitmapUtils.invertColors(bitmap);
                        }

                        return bitmap;
                    }
                })
                .subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(priority))
                .observeOn(ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(priority))
                .compose(FrameworkGlobals.getBitmapCache(context).new CacheTransformer(keyObservable, bitmap))
                .single();
    }

    /**
     * Renders only a part of a pdf page.
     *
     * @param document Document that owns the page to render.
     * @param pageIndex Index of page to render.
     * @param backgroundColor Background color of the page to render.
     * @param bitmapSubscription Subscription with a bitmap to render to and its size.
     * @param left Left point of the tile bounds.
     * @param top Top point of the tile bounds.
     * @param right Right point of the tile bounds.
     * @param bottom Bottom point of the tile bounds.
     * @param invertColors Indicates whether the page should be rendered in inverted colors.
     * @param desaturateColors Indicates whether the page should be rendered desaturated.
     * @return Observable that will emit a bitmap containing the rendered portion and complete, or an error if the rendering couldn't be started.
     */
    public static Observable<Bitmap> renderTile(final PdfDocumentModel document, final int pageIndex, final int backgroundColor,
                                                Observable<Bitmap> bitmapSubscription, final int left, final int top,
                                                final int right, final int bottom, final boolean invertColors, final boolean desaturateColors) {

        // Tiles are not cached and always use priority 10. The result stays on the render thread,
        // and single() signals an error unless bitmapSubscription emits exactly one bitmap.
        return bitmapSubscription
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmap) {
                        bitmap.eraseColor(backgroundColor);

                        synchronized (PdfMutex.get()) {
                            // Unlike the full-page render, the native call gets the tile bounds in
                            // place of 0, 0, width, height.
                            PSPDFKitNative.renderPageToBitmap(document.getPage(pageIndex).getNativePage().getRawPointer(),
                                    bitmap, left, top, right, bottom);
                        }

                        if (desaturateColors) {
                            BitmapUtils.desaturate(bitmap);
                        }

                        if (invertColors) {
                            BitmapUtils.invertColors(bitmap);
                        }

                        return bitmap;
                    }
                })
                .subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(10))
                .single();
    }
}
