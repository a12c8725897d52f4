/*
 * Test harness that builds a real viewer around a DocumentView and lets tests drive time, touches
 * and drawing. The constructor pauses the Choreographer, starts one of two activity types with a
 * matching action bar theme, attaches a PSPDFFragment and finds its DocumentView. It also opens
 * its own copy of the document, which show injects into the fragment through reflection. From then
 * on, frame advances the main looper by one 16 ms frame and draws the window, waitFor repeats
 * frames until a condition holds, and the touch helpers build MotionEvents that share one gesture
 * start time. RecordingCanvas captures draw calls, and the Listener records page changes and
 * document clicks in public fields.
 */
package com.pspdfkit.framework.views.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pspdfkit.TestPdf;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.TestDocuments;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.PSPDFFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * Runs a DocumentView as PSPDFFragment joins it: the fragment, built by newInstance, is hosted in an activity (its
 * licence check refuses the key, so it loads nothing), and a document opened through the model is handed to its
 * showDocument as the fragment's own load does. Drives frames and touches, and records what views draw.
 */
public final class DocumentViewHost {

    /** Link on page 0 (PDF points) that goes to page 2. */
    public static final RectF LINK = new RectF(72, 300, 272, 350);

    /** A viewer activity with the framework action bar, as PSPDFActivity; it keeps the menu of its action mode. */
    public static class FrameworkActivity extends FragmentActivity {
        /**
         * Set when a framework action mode starts and cleared when it finishes; actionMenu() reads
         * it.
         */
        public Menu actionMenu;

        @Override
        public void onActionModeStarted(android.view.ActionMode mode) {
            actionMenu = mode.getMenu();
        }

        @Override
        public void onActionModeFinished(android.view.ActionMode mode) {
            actionMenu = null;
        }
    }

    /** A viewer activity with the support action bar, as PSPDFAppCompatActivity (an ActionBarActivity); it keeps the menu of its action mode. */
    public static class AppCompatViewerActivity extends ActionBarActivity {
        /**
         * The same for the support action mode, whose callbacks are separate from the framework
         * ones.
         */
        public Menu actionMenu;

        @Override
        public void onSupportActionModeStarted(ActionMode mode) {
            actionMenu = mode.getMenu();
        }

        @Override
        public void onSupportActionModeFinished(ActionMode mode) {
            actionMenu = null;
        }
    }

    public final FragmentActivity activity;
    public final PSPDFFragment fragment;
    public final DocumentView view;
    /**
     * Opened by the host, not by the fragment, and handed to the fragment only by show.
     */
    public final PSPDFDocument document;

    /**
     * Page numbers from onPageChanged, in arrival order. Tests clear it before the gesture they
     * check.
     */
    public final List<Integer> pagesChanged = new ArrayList<>();
    public int documentClicks;

    /**
     * Sized to the decor view when the host is built and reused by every frame. Drawing into it
     * only serves to run the window's draw pass.
     */
    private final Canvas frameCanvas;
    /**
     * Start time of the current gesture. ACTION_DOWN sets it, and every later event reuses it so
     * the view sees one gesture.
     */
    private long downTime;

    /** Three pages ("Hello world", "Second page", "Third page"), with {@link #LINK} on page 0. */
    public static File writePdf(File file) throws IOException {
        // Passes LINK's left, top, width and height (200 by 50 points) and target page 2 to
        // goToLink.
        return new TestPdf("Hello world", "Second page", "Third page")
                .goToLink(0, LINK.left, LINK.top, LINK.width(), LINK.height(), 2).write(file);
    }

    public DocumentViewHost(File pdf, PSPDFConfiguration configuration) throws Exception {
        // Defaults to the activity with the framework action bar.
        this(pdf, configuration, false);
    }

    public DocumentViewHost(File pdf, PSPDFConfiguration configuration, boolean appCompat) throws Exception {
        // A frame runs only when the clock reaches it, so animations and drawing take turns as on a device.
        ShadowChoreographer.setPaused(true);
        // Matches the 16 ms that frame() advances, so each frame() makes one frame callback due.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<? extends FragmentActivity> controller = appCompat
                ? Robolectric.buildActivity(AppCompatViewerActivity.class) : Robolectric.buildActivity(FrameworkActivity.class);
        // The theme is set before setup builds the window. ActionBarActivity needs an AppCompat
        // theme, while the other activity takes a framework theme with an action bar.
        controller.get().setTheme(appCompat ? android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar
                : android.R.style.Theme_Holo_Light_DarkActionBar);
        activity = controller.setup().get();
        fragment = PSPDFFragment.newInstance(Uri.fromFile(pdf), configuration);
        fragment.setDocumentListener(new Listener());
        // commitNow attaches the fragment at once, so its view exists when the looper is idled and
        // searched.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        // Only the direct children of the fragment's root are searched. find throws AssertionError
        // if none of them is a DocumentView.
        view = find((ViewGroup) fragment.getView());
        document = TestDocuments.open(pdf);
        frameCanvas = new Canvas(Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888));
    }

    public DocumentViewHost show() throws Exception {
        return show(document);
    }

    /** Hands a document to the fragment as its load subscriber does (document field, then showDocument). */
    public DocumentViewHost show(PSPDFDocument document) throws Exception {
        // Reaches the fragment's private document field and showDocument method by name, so
        // renaming either one makes show throw.
        Field field = PSPDFFragment.class.getDeclaredField("document");
        field.setAccessible(true);
        field.set(fragment, document);
        Method showDocument = PSPDFFragment.class.getDeclaredMethod("showDocument", PSPDFDocument.class);
        showDocument.setAccessible(true);
        showDocument.invoke(fragment, document);
        return this;
    }

    /** Shows the document and waits until page 0 is drawn from its rendered bitmap. */
    public DocumentViewHost showRendered() throws Exception {
        show();
        // Fails after the 20 s deadline if page 0 never draws a bitmap.
        waitFor("page 0 rendered", () -> rendered(0));
        return this;
    }

    private static DocumentView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof DocumentView) return (DocumentView) group.getChildAt(i);
        }
        throw new AssertionError("the fragment holds no DocumentView");
    }

    // ##### Frames and waiting #####

    /** Runs what is due on the main looper within 16 ms (one frame), then draws the window, which runs computeScroll. */
    public void frame() {
        // Advances the paused looper's clock by 16 ms and runs every task that comes due,
        // including one Choreographer frame.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        // Drawing the decor view runs computeScroll, so scroller-driven movement advances together
        // with the frame.
        activity.getWindow().getDecorView().draw(frameCanvas);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** Runs frames until the condition holds; background renders get real time in between. Fails after 20 s. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Measured in wall-clock time, because renders run on background threads that the looper
        // clock does not drive.
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for: " + what);
            frame();
            // Gives those threads real time between frames.
            Thread.sleep(5);
        }
    }

    /** The menu of the action mode the activity shows, or null. */
    public Menu actionMenu() {
        // Only the two activity types the constructor builds can be here.
        return activity instanceof FrameworkActivity ? ((FrameworkActivity) activity).actionMenu
                : ((AppCompatViewerActivity) activity).actionMenu;
    }

    public PDFInternalPageView page(int page) {
        return view.findPageView(page);
    }

    /** Whether the page view draws its rendered bitmap (and not the loading placeholder). */
    public boolean rendered(int page) {
        // The placeholder draws a fill and a text but no bitmap, so a recorded bitmap means the
        // rendered page is showing. The null and width checks cover a page that is not yet laid
        // out.
        return page(page) != null && page(page).getWidth() > 0 && !draw(page(page)).bitmaps.isEmpty();
    }

    public float zoom(int page) {
        return view.getLayoutManager().getPageZoom(page);
    }

    /** Where a point of a page (PDF points, origin bottom-left) is in the document view. */
    public PointF onScreen(int page, float x, float y) {
        PDFInternalPageView pageView = page(page);
        // Copied so the page state's matrix stays unchanged. The page's PDF-to-view matrix is
        // applied first and the zoom after it.
        Matrix matrix = new Matrix(pageView.getCurrentState().pageToViewMatrix);
        matrix.postConcat(pageView.getCurrentState().zoomMatrix);
        float[] point = {x, y};
        matrix.mapPoints(point);
        // Page views sit in the document view's scrolled content, so their offset is added and the
        // scroll is subtracted.
        return new PointF(point[0] + pageView.getLeft() - view.getScrollX(), point[1] + pageView.getTop() - view.getScrollY());
    }

    // ##### Touches (document view coordinates) #####

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatch returns, so the view must not hold on to the event.
        event.recycle();
    }

    public void tap(PointF at) {
        touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        // A single 16 ms frame between down and up keeps the tap far short of the long press
        // timeout.
        frame();
        touch(MotionEvent.ACTION_UP, at.x, at.y);
    }

    public void doubleTap(PointF at) {
        tap(at);
        // Five frames, 80 ms, separate the two taps, well within the platform's double tap
        // timeout.
        frames(5);
        tap(at);
    }

    /** Holds the finger still for 0.7 s, longer than the long press timeout. */
    public void longPress(PointF at) {
        touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        // 45 frames of 16 ms give 720 ms.
        frames(45);
        touch(MotionEvent.ACTION_UP, at.x, at.y);
    }

    /** Drags by (dx, dy) in 8 steps, one per frame; a fling lifts at once, a swipe holds still first. */
    public void drag(PointF from, float dx, float dy, boolean fling) {
        touch(MotionEvent.ACTION_DOWN, from.x, from.y);
        for (int i = 1; i <= 8; i++) {
            frame();
            // Step i reaches i/8 of the way, so a drag by -200 moves 25 px left per frame.
            touch(MotionEvent.ACTION_MOVE, from.x + dx * i / 8, from.y + dy * i / 8);
        }
        if (!fling) {
            // Holding still for 320 ms and repeating the final position leaves the velocity near
            // zero at the lift, so the gesture ends as a swipe rather than a fling.
            frames(20);
            touch(MotionEvent.ACTION_MOVE, from.x + dx, from.y + dy);
        }
        touch(MotionEvent.ACTION_UP, from.x + dx, from.y + dy);
    }

    /** Two fingers on a horizontal line through the centre, their distance going from {@code from} to {@code to}. */
    public void pinch(float from, float to) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The first finger goes down alone, at the left end of the starting span.
        touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        frame();
        // The second finger, with pointer index 1 shifted into the action's index bits.
        pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from);
        for (int i = 1; i <= 10; i++) {
            frame();
            // The span changes in ten steps; going from 180 to 450 adds 27 px per frame.
            pointers(MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 10);
        }
        frame();
        // The right finger lifts first, then the left one at the left end of the final span.
        pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to);
        touch(MotionEvent.ACTION_UP, cx - to / 2, cy);
    }

    private void pointers(int action, float cx, float cy, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits left and pointer 1 right, symmetric about the centre, so the span
            // equals distance and the focus stays at the centre.
            coords[i].x = cx + (i == 0 ? -distance : distance) / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // One event carries both pointers, with the gesture's shared down time.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ##### Drawing #####

    /** Draws the view into a canvas that records the bitmaps, texts, fills and rectangles drawn, in view coordinates. */
    public static RecordingCanvas draw(View view) {
        // At least 1 by 1, because Bitmap.createBitmap rejects a zero size, which a view that is
        // not yet laid out has.
        RecordingCanvas canvas = new RecordingCanvas(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        view.draw(canvas);
        return canvas;
    }

    /**
     * Records instead of painting: the overrides never call the superclass, so they leave the
     * bitmap blank. Draw calls without an override still paint and are not recorded.
     */
    public static final class RecordingCanvas extends Canvas {
        public final List<Bitmap> bitmaps = new ArrayList<>();
        public final List<String> texts = new ArrayList<>();
        public final List<Integer> fills = new ArrayList<>();
        public final List<RectF> rects = new ArrayList<>();
        public final List<Integer> rectColors = new ArrayList<>();

        public RecordingCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps.add(bitmap);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawColor(int color) {
            fills.add(color);
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Integer rects go through drawRoundRect so every rectangle lands in rects and
            // rectColors. The RectF overload of drawRect has no override.
            drawRoundRect(new RectF(rect), 0, 0, paint);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Copied because the caller may reuse its RectF. rects and rectColors stay
            // index-aligned.
            rects.add(new RectF(rect));
            rectColors.add(paint.getColor());
        }
    }

    private final class Listener implements DocumentListener {
        @Override
        public void onDocumentLoaded(PSPDFDocument document) {
        }

        @Override
        public void onDocumentLoadFailed(Throwable throwable) {
        }

        @Override
        public boolean onPageClick(PSPDFDocument document, int page, MotionEvent event, PointF point, Annotation annotation) {
            // As the viewer activity does: a tap on an annotation is left to the annotation.
            return annotation == null;
        }

        @Override
        public boolean onDocumentClick() {
            documentClicks++;
            // Returning true reports the click as handled.
            return true;
        }

        @Override
        public void onPageChanged(PSPDFDocument document, int page) {
            // Feeds pagesChanged, which the page-turn and link tests compare against.
            pagesChanged.add(page);
        }
    }
}
