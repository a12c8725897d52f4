/*
 * Starts the viewer activity with a configuration from the Viewer test helper and inspects the
 * views it built, to check that each rendering setting or theme takes effect. A small two-page PDF
 * with an outline entry and a link on page 0 is written on first use and reused by every start
 * within the same test. Drawing is checked through a canvas subclass that records rect colours and
 * bitmaps instead of pixels, and rendered colours are read from the recorded or tagged bitmaps.
 * Each theme gets a distinct colour, so a value that lands on the wrong view fails its own
 * assertion.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.framework.views.document.manager.ContinuousScaledManager;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.ThumbnailDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The activity configuration's rendering settings and themes reach the document view, its pages and the views around it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private static final int RED = 0xFFFF0000;
    /**
     * RED with each colour channel inverted, which is what the invert test expects the red
     * background to render as.
     */
    private static final int CYAN = 0xFF00FFFF;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File pdf;

    private PSPDFActivity start(PSPDFActivityConfiguration.Builder configuration) throws IOException {
        // Written lazily and then reused for later starts in the same test; JUnit's new instance
        // per test leaves the field null again.
        if (pdf == null) {
            pdf = new TestPdf("one", "two").outline("Two", 1).uriLink(0, 100, 300, 200, 100, "https://example.com/").write(folder.newFile());
        }
        PSPDFActivity activity = Viewer.start(pdf, configuration.build());
        // The activity is started and then shown the file, and the tests read its views only after
        // this returns.
        Viewer.show(activity, pdf);
        return activity;
    }

    /** A canvas that keeps the colours of the rectangles and the bitmaps the page view draws. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Colours in draw order, so a test can check whether a given fill or border colour was
         * used at all.
         */
        final List<Integer> rectColors = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();

        RecordingCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // Keeps only the paint colour and draws nothing.
            rectColors.add(paint.getColor());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Only this drawBitmap overload is recorded; bitmaps drawn through other overloads are
            // not captured.
            bitmaps.add(bitmap);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void scrollModeDirectionAndFitModeReachTheDocumentView() throws IOException {
        PSPDFActivity screen = start(Viewer.config());
        PSPDFFragment fragment = Viewer.fragment(screen);
        // Page views for both pages exist right after start, so both can be measured.
        PDFInternalPageView first = fragment.documentView.findPageView(0);
        PDFInternalPageView second = fragment.documentView.findPageView(1);
        // Horizontal, per page, fit to screen: the whole page is in view and the next one lies to its right.
        assertTrue(first.getHeight() <= fragment.documentView.getHeight());
        // Strictly narrower than the view: in landscape a page fitted to the screen does not fill
        // the width.
        assertTrue(first.getWidth() < fragment.documentView.getWidth());
        assertTrue(second.getLeft() >= first.getRight());
        assertEquals(first.getTop(), second.getTop());

        PSPDFActivity fitToWidth = start(Viewer.config().fitMode(PageFitMode.FIT_TO_WIDTH)
                .scrollDirection(PageScrollDirection.VERTICAL).scrollMode(PageScrollMode.CONTINUOUS));
        fragment = Viewer.fragment(fitToWidth);
        first = fragment.documentView.findPageView(0);
        second = fragment.documentView.findPageView(1);
        // Continuous vertical scrolling is expected to use ContinuousScaledManager as the layout
        // manager.
        assertTrue(fragment.documentView.getLayoutManager() instanceof ContinuousScaledManager);
        // Fitting to width makes the page exactly as wide as the view.
        assertEquals(fragment.documentView.getWidth(), first.getWidth());
        assertTrue(second.getTop() >= first.getBottom());
    }

    @Test
    public void invertGrayscaleBackgroundAndAnnotationColoursReachThePagesAndThumbnails() throws IOException {
        // Link colours that the page's other drawing does not use, so their rects can be picked
        // out from the recorded ones.
        AnnotationRenderConfiguration links = new AnnotationRenderConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setLinkAnnotationBackgroundColor(0x4000FF00)
                .setLinkAnnotationBorderColor(0xFF0000FF).build();
        PSPDFActivity activity = start(Viewer.config().backgroundColor(RED).invertColors(true).toGrayscale(true)
                .annotationRenderConfiguration(links));
        PSPDFFragment fragment = Viewer.fragment(activity);

        PDFInternalPageView page = fragment.documentView.findPageView(0);
        RecordingCanvas canvas = new RecordingCanvas(page.getWidth(), page.getHeight());
        page.draw(canvas);
        // The first recorded bitmap is the rendered page, and its corner pixel is the red
        // background inverted to cyan.
        assertEquals(CYAN, canvas.bitmaps.get(0).getPixel(0, 0));
        // Both link colours appear among the drawn rects, so the link on page 0 is drawn with the
        // configured fill and border.
        assertTrue(canvas.rectColors.contains(0x4000FF00));
        assertTrue(canvas.rectColors.contains(0xFF0000FF));
        // Desaturation draws through a colour filter, which only a device shows, so the page's tile settings stand
        // in for it.
        assertTrue(page.state.zoomTile.grayscale);
        assertTrue(page.state.zoomTile.invertColors);

        final PSPDFThumbnailBar bar = Viewer.views(activity).getThumbnailBarView();
        // Waits until the first bar slot holds a ThumbnailDrawable, so the thumbnail has been
        // rendered before its tag is read.
        Viewer.await(activity, "thumbnail rendered", () -> ((ImageView) bar.getChildAt(0)).getDrawable() instanceof ThumbnailDrawable);
        // The slot's tag holds the thumbnail bitmap, which must show the same inverted background.
        assertEquals(CYAN, ((Bitmap) bar.getChildAt(0).getTag()).getPixel(2, 2));
    }

    @Test
    public void themesReachTheFragmentBarGridSearchAndOutline() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // One colour per theme, from 0xFF010101 to 0xFF070707, so each assertion below pins down
        // which theme reached which view.
        PSPDFActivity activity = start(Viewer.config()
                .documentThemeConfiguration(new DocumentThemeConfiguration.Builder(context).setBackgroundColor(0xFF010101).build())
                .thumbnailBarThemeConfiguration(new ThumbnailBarThemeConfiguration.Builder(context)
                        .setBackgroundColor(0xFF020202).setThumbnailWidth(30).setThumbnailHeight(40).build())
                .thumbnailGridThemeConfiguration(new ThumbnailGridThemeConfiguration.Builder(context).setBackgroundColor(0xFF030303).build())
                .inlineSearchThemeConfiguration(new InlineSearchThemeConfiguration.Builder(context).setTextColor(0xFF040404).build())
                .outlineThemeConfiguration(new OutlineThemeConfiguration.Builder(context)
                        .setBackgroundColor(0xFF050505).setDefaultTextColor(0xFF060606).build()));
        PSPDFViews views = Viewer.views(activity);

        assertEquals(0xFF010101, ((ColorDrawable) Viewer.fragment(activity).getView().getBackground()).getColor());
        assertEquals(0xFF020202, ((ColorDrawable) views.getThumbnailBarView().getBackground()).getColor());
        // The 30 by 40 thumbnail size sets the laid-out size of each bar child.
        assertEquals(30, views.getThumbnailBarView().getChildAt(0).getWidth());
        assertEquals(40, views.getThumbnailBarView().getChildAt(0).getHeight());
        assertEquals(0xFF030303, ((ColorDrawable) views.getThumbnailGridView().getBackground()).getColor());
        assertEquals(0xFF040404, ((EditText) views.getSearchViewInline().findViewById(R.id.pspdf__search_edittext)).getCurrentTextColor());
        // The outline view is shown by clicking its menu item, and settle lets it lay out its list
        // before it is read.
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_outline);
        Viewer.settle(activity);
        assertEquals(0xFF050505, ((ColorDrawable) views.getOutlineView().getBackground()).getColor());
        // The first row of the outline list, for the file's single outline entry.
        View entry = ((ListView) views.getOutlineView().getChildAt(0)).getChildAt(0);
        assertEquals(0xFF060606, ((TextView) entry.findViewById(R.id.pspdf__outline_text)).getCurrentTextColor());

        // A second activity using the modular search type, whose view carries the modular theme.
        PSPDFActivity tablet = start(Viewer.config().setSearchType(PSPDFActivityConfiguration.SEARCH_MODULAR)
                .modularSearchThemeConfiguration(new ModularSearchThemeConfiguration.Builder(context).setBackgroundColor(0xFF070707).build()));
        PSPDFSearchViewModular modular = Viewer.views(tablet).getSearchViewModular();
        // The themed background is set on the modular view's first child, not on the modular view
        // itself.
        assertEquals(0xFF070707, ((ColorDrawable) modular.getChildAt(0).getBackground()).getColor());
    }
}
