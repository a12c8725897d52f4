/*
 * Robolectric tests for uploading stored consumption events. The app queues
 * ConsumptionEventIntentService passes, and the tests take those pass intents off the
 * started-service queue in order. Each pass is identified by its enqueue-number extra and run by
 * hand. Results are checked both in the local ConsumptionEvent table and in what TestApp.API
 * received, filtered by product file id. TestApp.settle runs after each test.
 */
package com.daldanor.android;

import android.content.Intent;

import com.daldanor.android.models.ConsumptionEvent;
import com.daldanor.android.models.File;
import com.daldanor.android.models.Product;
import com.daldanor.api.StoreApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.daldanor.android.TestApp.API;
import static com.daldanor.android.TestApp.await;
import static com.daldanor.android.TestApp.file;
import static com.daldanor.android.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uploading the stored consumption events: the pass the library starts, what it deletes and keeps,
 * and which pass each screen starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class ConsumptionEventsTest {

    @After
    public void settle() {
        TestApp.settle();
    }

    /** The next sync pass the app asked for: its enqueue number. */
    private static Intent nextPass() {
        Intent intent;
        // Other services started in between are skipped; null means the queue has no pass left.
        // Each call consumes the intents it reads.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(ConsumptionEventIntentService.class.getName()));
        return intent;
    }

    private static int number(Intent pass) {
        // A pass without the extra gives -1.
        return pass.getIntExtra("com.daldanor.android.extra.ENQUEUE_NUMBER", -1);
    }

    private static List<String> uploaded(String fileId) {
        List<String> events = new ArrayList<>();
        for (StoreApi.ConsumptionEvent event : API.consumptionEvents()) {
            // Example: a READ event has no section, so it is listed as "read null".
            if (event.productFileId.equals(fileId)) events.add(event.eventType + " " + event.epubSectionId);
        }
        return events;
    }

    @Test
    public void eventsAreUploadedAndDeletedOnSuccessAndKeptOnFailure() {
        open("The Lighthouse Keeper");
        // A file the server no longer has refuses its events.
        File gone = new File();
        gone.setExternalId("pf-lighthouse-gone");
        gone.setName("Gone.epub");
        gone.setFiletype("epub");
        gone.setOwner(Product.findByExternalId("rd-lighthouse-2f9d03"));
        gone.safeSave();
        ConsumptionEvent.fileConsumedNow(gone, ConsumptionEvent.READ);
        ConsumptionEvent.fileConsumedNow(file("pf-lighthouse-epub"), ConsumptionEvent.READ);
        ConsumptionEvent.fileConsumedNow(file("pf-lighthouse-epub"), ConsumptionEvent.LOCATION_READ, "ch02");
        // The count of earlier uploads lets the sublist below pick only the events this test sent.
        int before = uploaded("pf-lighthouse-epub").size();

        // The library's pass, started when it opened.
        Intent pass = nextPass();
        assertEquals(0, number(pass));
        // Start id 1 with no flags runs the pass once, synchronously created and started.
        Robolectric.buildService(ConsumptionEventIntentService.class, pass).create().startCommand(0, 1);
        // One event remains: the gone file's, which the server refused.
        await("the upload", () -> ConsumptionEvent.count(ConsumptionEvent.class, null, null) == 1);
        TestApp.answered();

        // Sent side by side, they may arrive in either order.
        List<String> uploaded = uploaded("pf-lighthouse-epub").subList(before, before + 2);
        // Sorting makes the check independent of arrival order, and "location_read ch02" sorts
        // before "read null".
        assertEquals(Arrays.asList("location_read ch02", "read null"), uploaded.stream().sorted().collect(Collectors.toList()));
        assertEquals("pf-lighthouse-gone", ConsumptionEvent.listAll(ConsumptionEvent.class).get(0).getProductFileId());
        // The refused event was never stored by the server.
        assertEquals(0, uploaded("pf-lighthouse-gone").size());
    }

    @Test
    public void theLibrarysPassRunsOnceAndTheProductScreenStartsTheRetriedPasses() {
        open("The Lighthouse Keeper");
        // The library queues its pass first with number 0, and the product screen queues the next
        // one with 1.
        Intent library = nextPass();
        Intent product = nextPass();
        assertEquals(0, number(library));
        assertEquals(1, number(product));

        ConsumptionEvent.fileConsumedNow(file("pf-lighthouse-epub"), ConsumptionEvent.READ);
        // Only the library's pass runs; the product's pass intent is taken off the queue but never
        // started.
        Robolectric.buildService(ConsumptionEventIntentService.class, library).create().startCommand(0, 1);
        await("the upload", () -> ConsumptionEvent.count(ConsumptionEvent.class, null, null) == 0);
        // After a successful upload no further pass is queued.
        assertNull(nextPass());
    }
}
