package com.pspdfkit.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.text.SearchResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inline search (phones) and modular search (tablets) find the hits and show their pages with the hit highlighted.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PSPDFActivity activity;
    private PSPDFFragment fragment;
    /** The search results last posted to the page views. */
    private final List<SearchResult> posted = new ArrayList<>();
    /** What the background threads throw (on a device it ends the app). */
    private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());

    @After
    public void dropHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private void open(PSPDFActivityConfiguration configuration) throws IOException {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        File file = new TestPdf("beta", "alpha", "beta", "an alpha").write(folder.newFile());
        activity = Viewer.start(file, configuration);
        fragment = Viewer.show(activity, file);
        fragment.getEventBus().eventsWithType(Events.NewSearchResults.class).subscribe(event -> {
            synchronized (posted) {
                posted.clear();
                posted.addAll(event.results);
            }
        });
    }

    /** Whether the page views were last told to highlight a hit on the page. */
    private boolean highlighted(int page) {
        synchronized (posted) {
            for (SearchResult result : posted) {
                if (result.highlighted && result.pageNumber == page) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void inlineSearchFindsTheHitsAndStepsThroughThem() throws Exception {
        open(Viewer.config().build());
        PSPDFSearchViewInline search = Viewer.views(activity).getSearchViewInline();

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        assertTrue(search.isDisplayed());
        assertSame(search, activity.getActionBar().getCustomView());

        EditText field = search.findViewById(R.id.pspdf__search_edittext);
        field.setText("Alpha");
        TextView count = search.findViewById(R.id.pspdf__search_tv_current_result);
        Viewer.await(activity, "first hit shown", () -> "1 of 2".contentEquals(count.getText()) && highlighted(1));
        assertEquals(1, fragment.getPage());

        search.findViewById(R.id.pspdf__search_btn_next).performClick();
        Viewer.await(activity, "next hit shown", () -> highlighted(3));
        assertEquals("2 of 2", count.getText().toString());
        assertEquals(3, fragment.getPage());

        search.findViewById(R.id.pspdf__search_btn_prev).performClick();
        Viewer.await(activity, "previous hit shown", () -> highlighted(1) && !highlighted(3));
        assertEquals("1 of 2", count.getText().toString());
        assertEquals(1, fragment.getPage());

        // A step, its state saved, then a too short query before the step's highlights are reposted.
        search.findViewById(R.id.pspdf__search_btn_next).performClick();
        Parcelable state = search.onSaveInstanceState();
        field.setText("a");
        Thread.sleep(500);
        Viewer.settle(activity);
        // The restored hit lies beyond the hits of the next search, which shows its first hit.
        search.onRestoreInstanceState(state);
        field.setText("an alpha");
        Viewer.await(activity, "only hit shown", () -> "1 of 1".contentEquals(count.getText()));
        // A step, then the document cleared before the step's highlights are reposted.
        field.setText("Alpha");
        Viewer.await(activity, "first hit shown again", () -> "1 of 2".contentEquals(count.getText()));
        search.findViewById(R.id.pspdf__search_btn_next).performClick();
        search.clearDocument();
        Thread.sleep(500);
        Viewer.settle(activity);
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void modularSearchListsTheHitsAndATapShowsThePageHighlighted() throws Exception {
        open(Viewer.config().setSearchType(PSPDFActivityConfiguration.SEARCH_MODULAR).build());
        PSPDFSearchViewModular search = Viewer.views(activity).getSearchViewModular();

        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        assertTrue(search.isDisplayed());
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(0, search.getTranslationY(), 0.5f);

        EditText field = search.findViewById(R.id.pspdf__search_edittext);
        field.setText("alpha");
        Viewer.await(activity, "search complete", () -> search.findViewById(R.id.pspdf__search_progress).getVisibility() != View.VISIBLE
                && search.adapter.getCount() == 2);
        ListView list = search.resultList;
        // Two hits, sorted by page, and the footer.
        assertEquals(3, list.getChildCount());
        assertEquals("Search complete\n2 results found", ((TextView) list.getChildAt(2)).getText().toString());

        View second = list.getChildAt(1);
        Viewer.tap(list, (second.getLeft() + second.getRight()) / 2f, (second.getTop() + second.getBottom()) / 2f);
        Viewer.await(activity, "tapped hit highlighted", () -> highlighted(3));
        assertEquals(3, fragment.getPage());
        assertFalse(search.isDisplayed());
        assertEquals(View.INVISIBLE, search.getVisibility());

        // Shown again, a query with fewer hits than the tapped position, hidden and shown.
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        field.setText("an alpha");
        Viewer.await(activity, "new search complete", () -> search.findViewById(R.id.pspdf__search_progress).getVisibility() != View.VISIBLE
                && search.adapter.getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        shadowOf(activity).clickMenuItem(R.id.pspdf__menu_option_search);
        Viewer.settle(activity);
        assertTrue(search.isDisplayed());
        // A tap on the hit, then the document cleared before its highlight is reposted.
        list.performItemClick(list.getChildAt(0), 0, 0);
        search.clearDocument();
        Thread.sleep(1000);
        Viewer.settle(activity);
        assertEquals(Collections.emptyList(), uncaught);
    }
}
