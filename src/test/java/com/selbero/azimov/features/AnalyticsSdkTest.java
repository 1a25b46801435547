/*
 * Tests the analytics SDK's queue and batch upload: events queued while no server listens all go
 * out in one request body on a later dispatch. runWorker plays the system's part by building
 * CloudService for each started intent and handling it on the test thread. received flattens the
 * events array of every captured body. Call order matters, since queued work only runs when
 * runWorker is called.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elrozo.CloudService;
import com.elrozo.ElrozoSDK;
import com.selbero.azimov.util.Elrozo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eventserver.AnalyticsEndpoints;
import eventserver.EventServer;

/** Job 7: the analytics SDK queues events and posts them to the event server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSdkTest {

    /** Runs the SDK's started worker intents the way the system runs an IntentService. */
    private static void runWorker(Application app) {
        Intent intent;
        // Drains the started services one at a time, and each one must be CloudService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(CloudService.class.getName(), intent.getComponent().getClassName());
            // handleIntent runs the service's work on the test thread, so its results are in place
            // when runWorker returns.
            Robolectric.buildIntentService(CloudService.class, intent).create().handleIntent();
        }
    }

    private static List<JSONObject> received() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String body : AnalyticsEndpoints.getReceived()) {
            // Each posted body is one batch, and its events array holds the sent events.
            JSONArray batch = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    @Test
    public void eventsQueuedWhileServerDownThenSentInOneBatch() throws Exception {
        AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        // The app ships without a key, so its wrapper leaves the SDK off.
        assertFalse(Elrozo.getInstance(app).isSetupComplete());
        // Cleared so that bodies captured by earlier tests are not counted.
        AnalyticsEndpoints.clear();

        // Setup queues the daily event and dispatches; no server is listening, so the queue stays.
        ElrozoSDK.setup("key-123", app);
        ElrozoSDK.sendEvent("screen.view", "schedule");
        ElrozoSDK.setEvent("os", "android");
        ElrozoSDK.setEvent("os", "ANDROID"); // same value ignoring case: not sent again
        // An empty key; the checks below expect this event never to be sent.
        ElrozoSDK.sendEvent("", "dropped");
        runWorker(app);
        // Nothing arrives while no server is up, but the events stay queued for the next dispatch.
        assertTrue(received().isEmpty());

        EventServer server = AppRun.server();
        try {
            AnalyticsEndpoints.install(server);
            ElrozoSDK.dispatch();
            runWorker(app);
            List<JSONObject> events = received();
            // One request body, so the queued events went out as a single batch.
            assertEquals(1, AnalyticsEndpoints.getReceived().size());
            List<String> keys = new ArrayList<>();
            JSONObject view = null;
            for (JSONObject e : events) {
                keys.add(e.getString("event_key") + "=" + e.getString("event_value"));
                assertEquals("key-123", e.getString("api_key"));
                // Every event carries the first event's browser id, so one id is used across the
                // batch.
                assertEquals(events.get(0).getString("browser_id"), e.getString("browser_id"));
                view = "screen.view".equals(e.getString("event_key")) ? e : view;
            }
            // The daily event's value is today's date in yyyy-MM-dd form, formatted in the default
            // time zone.
            assertTrue(keys.toString(), keys.contains("daily.unique=" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
            assertEquals(keys.toString(), 1, java.util.Collections.frequency(keys, "os=android"));
            assertFalse(keys.toString(), keys.contains("=dropped"));
            // screen.view must be second to last, which shows the queue keeps the order events
            // were added in.
            assertEquals(keys.size() - 2, keys.indexOf("screen.view=schedule"));
            // Events added through sendEvent are typed S.
            assertEquals("S", view.getString("event_type"));

            // The queue was emptied: a further dispatch sends nothing.
            ElrozoSDK.dispatch();
            runWorker(app);
            // Still one body, so a dispatch with an empty queue posts nothing.
            assertEquals(1, AnalyticsEndpoints.getReceived().size());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails; AppRun.server
            // retries while another run holds it.
            server.stop();
        }
    }
}
