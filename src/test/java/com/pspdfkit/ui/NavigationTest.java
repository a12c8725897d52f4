package com.pspdfkit.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.framework.views.utils.ThumbnailDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moving through a document with the thumbnail bar, the page grid and the outline.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PSPDFActivity activity;
    private PSPDFFragment fragment;

    private void open(TestPdf pdf) throws IOException {
        File file = pdf.write(folder.newFile());
        activity = Viewer.start(file, Viewer.config().build());
        fragment = Viewer.show(activity, file);
    }

    private static float centerX(View view) {
        return (view.getLeft() + view.getRight()) / 2f;
    }

    private static float centerY(View view) {
        return (view.getTop() + view.getBottom()) / 2f;
    }

    @Test
    public void thumbnailBarRendersThumbnailsAndATapOrDragShowsThatPage() throws IOException {
        open(new TestPdf("one", "two", "three"));
        final PSPDFThumbnailBar bar = Viewer.views(activity).getThumbnailBarView();
        // Three thumbnails and the current page indicator.
        assertEquals(4, bar.getChildCount());
        Viewer.await(activity, "thumbnails rendered", () -> {
            for (int i = 0; i < 3; i++) {
                if (!(((ImageView) bar.getChildAt(i)).getDrawable() instanceof ThumbnailDrawable)) {
                    return false;
                }
            }
            return true;
        });

        View third = bar.getChildAt(2);
        Viewer.tap(bar, centerX(third), centerY(third));
        assertEquals(2, fragment.getPage());

        View first = bar.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        Viewer.touch(bar, MotionEvent.ACTION_DOWN, down, centerX(third), centerY(third));
        Viewer.touch(bar, MotionEvent.ACTION_MOVE, down, centerX(bar.getChildAt(1)), centerY(third));
        Viewer.touch(bar, MotionEvent.ACTION_MOVE, down, centerX(first), centerY(third));
        Viewer.touch(bar, MotionEvent.ACTION_UP, down, centerX(first), centerY(third));
        Viewer.settle(activity);
        assertEquals(0, fragment.getPage());
    }

    @Test
    public void pageGridOpensFromTheMenuATapShowsThatPageAndBackClosesIt() throws IOException {
        open(new TestPdf("one", "two", "three"));
        PSPDFThumbnailGrid grid = Viewer.views(activity).getThumbnailGridView();

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_thumbnail_grid);
        Viewer.settle(activity);
        assertTrue(grid.isDisplayed());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getChildCount());

        View cell = grid.getChildAt(2);
        Viewer.tap(grid, centerX(cell), centerY(cell));
        assertEquals(2, fragment.getPage());
        assertFalse(grid.isDisplayed());
        assertEquals(View.INVISIBLE, grid.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_thumbnail_grid);
        Viewer.settle(activity);
        assertTrue(grid.isDisplayed());
        activity.onBackPressed();
        Viewer.settle(activity);
        assertFalse(grid.isDisplayed());
        assertEquals(View.INVISIBLE, grid.getVisibility());
    }

    @Test
    public void outlineOpensFromTheMenuAndATapOnAnEntryShowsItsPage() throws IOException {
        open(new TestPdf("one", "two", "three").outline("Start", 0).outline("Last page", 2));
        PSPDFOutlineView outline = Viewer.views(activity).getOutlineView();

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_outline);
        Viewer.settle(activity);
        assertEquals(View.VISIBLE, outline.getVisibility());
        ListView list = (ListView) outline.getChildAt(0);
        assertEquals(2, list.getChildCount());

        View entry = list.getChildAt(1);
        Viewer.tap(list, centerX(entry), centerY(entry));
        assertEquals(2, fragment.getPage());
        assertFalse(outline.isDisplayed());
        assertEquals(View.GONE, outline.getVisibility());
    }
}
