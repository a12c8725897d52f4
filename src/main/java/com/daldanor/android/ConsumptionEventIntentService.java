package com.daldanor.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.daldanor.android.models.ConsumptionEvent;
import com.daldanor.android.network.DaldanorService;
import com.daldanor.android.network.json.ConsumptionEventJson;
import com.daldanor.android.network.json.ConsumptionEventResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Uploads stored consumption events and then deletes the sent ones. IntentService handles one
 * intent at a time on a worker thread, so the sleep below blocks only that thread.
 */
public class ConsumptionEventIntentService extends IntentService {
  private static final String ACTION_SYNC = "com.daldanor.android.action.SYNC_CONSUMPTION_EVENTS";
  private static final String EXTRA_ENQUEUE_NUMBER = "com.daldanor.android.extra.ENQUEUE_NUMBER";
  private static final int MAX_NUMBER_OF_ENQUEUES = 3;
  private static final int MINUTE_ENQUEUE_PER_TRY = 10;

  public static void startActionSync(Context context, int enqueueNumber) {
    Intent intent = new Intent(context, ConsumptionEventIntentService.class);
    intent.setAction(ACTION_SYNC);
    intent.putExtra(EXTRA_ENQUEUE_NUMBER, enqueueNumber);
    context.startService(intent);
  }

  public ConsumptionEventIntentService() {
    super("ConsumptionEventIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_SYNC.equals(action)) {
        // A missing extra falls back to MAX_NUMBER_OF_ENQUEUES, which also stops any re-enqueue
        // below.
        final int enqueueNumber = intent.getIntExtra(EXTRA_ENQUEUE_NUMBER, MAX_NUMBER_OF_ENQUEUES);
        handleActionSync(enqueueNumber);
      }
    }
  }

  private void handleActionSync(final int enqueueNumber) {
    try {
      // The wait grows with each attempt: 1 gives 10 minutes, 3 gives 30 minutes. 0 gives no wait.
      Thread.sleep(enqueueNumber*MINUTE_ENQUEUE_PER_TRY*60*1000);
      boolean reenqueue = false;
      List<ConsumptionEvent> events = ConsumptionEvent.listAll(ConsumptionEvent.class);
      Utils.log(events, events.size());
      for (int i = 0; i < events.size(); i++) {
        final ConsumptionEvent event = events.get(i);
        // Events without a redirect id are not sent at all, only removed.
        if (event.getUrlRedirectId() == null) {
          event.delete();
        } else {
          // The callback is asynchronous, so an event stays stored until the server reports
          // success.
          DaldanorService.DALDANOR.createConsumptionEvent(new ConsumptionEventJson(event), new Callback<ConsumptionEventResponse>() {
            @Override
            public void success(ConsumptionEventResponse consumptionEventResponse, Response response) {
              if (consumptionEventResponse.isSuccess()) {
                event.delete();
              }
            }

            @Override
            public void failure(RetrofitError error) {
              Utils.log(error);
            }
          });
          // The upload results are not known yet, so any sent event triggers another pass.
          reenqueue = true;
        }
      }

      // Only attempts 1 and 2 enqueue a follow-up, so a chain started at 1 runs at most three
      // passes. A chain started at 0 never repeats.
      if (reenqueue && enqueueNumber < MAX_NUMBER_OF_ENQUEUES && enqueueNumber > 0) {
        startActionSync(this, enqueueNumber+1);
      }
    } catch (InterruptedException e) {
      Utils.log("Error while sleeping before syncing consumption events", e);
    }
  }

}
