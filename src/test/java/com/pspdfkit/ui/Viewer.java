package com.pspdfkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.exceptions.PSPDFInvalidPasswordException;
import com.pspdfkit.framework.model.PdfDocumentModel;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PDFInternalPageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * Runs the viewer as the library joins it, behind the licence check: the activity starts from the launcher's intent
 * (its fragment's licence check refuses the key, so loadDocument skips), and a document opened through the model is
 * handed to the fragment the way the fragment's own load subscriber hands on its result or its error.
 */
final class Viewer {

    private Viewer() {
    }

    static PSPDFActivityConfiguration.Builder config() {
        return new PSPDFActivityConfiguration.Builder(RuntimeEnvironment.getApplication(), "not-a-key");
    }

    /** Starts the configured activity (PSPDFActivity by default) from the launcher's intent for the file. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(File pdf, PSPDFActivityConfiguration configuration) {
        Intent intent = PSPDFActivity.buildIntent(RuntimeEnvironment.getApplication(),
                Collections.singletonList(Uri.fromFile(pdf)), null, configuration);
        T activity = (T) Robolectric.buildActivity(classOf(intent), intent).setup().get();
        settle(activity);
        return activity;
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static PSPDFDocument open(File pdf, String password) throws IOException {
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(pdf.getAbsolutePath()));
        ArrayList<String> passwords = password == null ? null : new ArrayList<>(Collections.singletonList(password));
        return PSPDFDocument.createFromInternalDocument(new PdfDocumentModel(paths, passwords, null));
    }

    /**
     * Opens the file with the fragment's own passwords and hands the result to the fragment as its load subscriber
     * does: the document to showDocument, an error to showLoadError.
     */
    static void load(PSPDFFragment fragment, File pdf) {
        try {
            PSPDFDocument document = open(pdf, fragment.passwords == null ? null : fragment.passwords.get(0));
            fragment.document = document;
            fragment.showDocument(document);
        } catch (IOException e) {
            fragment.loadError = e;
            fragment.passwordRequired = e instanceof PSPDFInvalidPasswordException;
            fragment.showLoadError();
        }
    }

    /** Shows the file in the activity's fragment and waits until its first page is rendered and its text loaded. */
    static PSPDFFragment show(Activity activity, File pdf) {
        PSPDFFragment fragment = fragment(activity);
        load(fragment, pdf);
        settle(activity);
        awaitPage(fragment, fragment.getPage());
        return fragment;
    }

    /**
     * Waits until the page is rendered and its text rects (loaded after its annotations, on the same render thread)
     * have arrived.
     */
    static void awaitPage(PSPDFFragment fragment, int page) {
        await(fragment.getActivity(), "page " + page + " loaded", () -> {
            PDFInternalPageView view = fragment.documentView.findPageView(page);
            if (pageMatrix(fragment, page) == null) {
                return false;
            }
            float[] text = {TestPdf.TEXT_X + 4, TestPdf.TEXT_Y + 4};
            view.state.pageToViewMatrix.mapPoints(text);
            view.state.zoomMatrix.mapPoints(text);
            return view.getTextRectAt((int) text[0], (int) text[1]) != null;
        });
    }

    static PSPDFFragment fragment(Activity activity) {
        return activity instanceof PSPDFActivity ? ((PSPDFActivity) activity).impl.fragment
                : ((PSPDFAppCompatActivity) activity).impl.fragment;
    }

    static PSPDFViews views(Activity activity) {
        return activity instanceof PSPDFActivity ? ((PSPDFActivity) activity).impl.getViews()
                : ((PSPDFAppCompatActivity) activity).impl.getViews();
    }

    /** The options menu as the window builds it from the activity. */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** The page-to-document-view matrix of a shown, rendered page, or null. */
    static Matrix pageMatrix(PSPDFFragment fragment, int page) {
        PDFInternalPageView view = fragment.documentView.findPageView(page);
        return view == null || view.state == null || view.state.zoomTile == null ? null
                : fragment.getPageToScreenTransformation(page, null);
    }

    /** Where a point of the page (PDF points, origin bottom-left) lies in the document view. */
    static float[] onPage(PSPDFFragment fragment, int page, float x, float y) {
        float[] point = {x, y};
        pageMatrix(fragment, page).mapPoints(point);
        return point;
    }

    /** A finger's tap at (x, y) of the view, then the wait that tells a single tap from a double tap. */
    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, time, x, y);
        touch(view, MotionEvent.ACTION_UP, time, x, y);
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
        settle((Activity) view.getContext());
    }

    static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Idles the main looper and draws the window (which runs computeScroll), letting animations end, until the
     * document view has stopped scrolling.
     */
    static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 4 || (i < 40 && scrolling(activity)); i++) {
            ShadowLooper.idleMainLooper();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean scrolling(Activity activity) {
        if (!(activity instanceof PSPDFActivity || activity instanceof PSPDFAppCompatActivity)) {
            return false;
        }
        DocumentView view = fragment(activity).documentView;
        return view != null && view.getLayoutManager() != null && !view.getScroller().isFinished();
    }

    /** Settles the activity until the condition holds, and once more, waiting at most 20 s for the background pools. */
    static void await(Activity activity, String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for: " + what);
                }
                Thread.sleep(10);
                settle(activity);
            }
            settle(activity);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
