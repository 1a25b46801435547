/*
 * Keeps the SDK's analytics events in one JSON array string in private preferences and sends them
 * in a single POST. Both actions run on the IntentService worker thread, one intent at a time.
 * Each action loads the array through loadQueue, changes it and writes it back through saveQueue.
 * A failed send leaves every event stored, so the next dispatch resends the whole queue.
 */
package com.elrozo;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selbero.azimov.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background worker of ElrozoSDK. message_type 1 queues one event (kept in preferences until it is
 * sent); message_type 2 posts the whole queue to the event server and empties it on success.
 */
public class CloudService extends IntentService {

    private static final String TAG = "com.elrozo.CloudService";
    private static final String QUEUE_PREFS = "ELROZO_QUEUE";
    private static final String QUEUE_KEY = "events";
    private static final String EVENTS_PATH = "elrozo/events";
    /**
     * Used for both the connect timeout and the read timeout, and each is counted on its own.
     */
    private static final int TIMEOUT_MS = 15000;

    public CloudService() {
        super("CloudService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only controls the Log.d lines; warnings and errors are logged either way.
        boolean debug = intent.getBooleanExtra("enable_debug", false);
        // An intent without message_type reads as 0 and lands in the default branch.
        switch (intent.getIntExtra("message_type", 0)) {
            case 1:
                queue(intent, debug);
                break;
            case 2:
                dispatch(debug);
                break;
            default:
                Log.w(TAG, "unknown message_type");
                break;
        }
    }

    /**
     * A missing string extra is a null value, which JSONObject.put leaves out of the object; a
     * missing sample_rate or counter becomes 0. The timestamp records when the event was queued,
     * not when it was sent.
     */
    private void queue(Intent intent, boolean debug) {
        try {
            JSONObject event = new JSONObject();
            event.put("api_key", intent.getStringExtra("api_key"));
            event.put("browser_id", intent.getStringExtra("browser_id"));
            event.put("event_key", intent.getStringExtra("event_key"));
            event.put("event_value", intent.getStringExtra("event_value"));
            event.put("event_type", intent.getStringExtra("event_type"));
            event.put("sample_rate", intent.getIntExtra("sample_rate", 0));
            event.put("counter", intent.getIntExtra("counter", 0));
            event.put("property_slug", intent.getStringExtra("property_slug"));
            event.put("timestamp", System.currentTimeMillis());

            // Load, append and save rewrite the whole array, so nothing else may write the queue
            // between these steps or its events would be lost.
            JSONArray events = loadQueue();
            events.put(event);
            saveQueue(events);
            if (debug) {
                Log.d(TAG, "queued " + event);
            }
        } catch (JSONException e) {
            // On a JSON error the event is dropped and the stored queue stays as it was.
            Log.e(TAG, "queue", e);
        }
    }

    private void dispatch(boolean debug) {
        JSONArray events = loadQueue();
        // An empty queue makes no request.
        if (events.length() == 0) {
            return;
        }
        String base = getString(R.string.eb_api_base_url);
        String url = base + (base.endsWith("/") ? "" : "/") + EVENTS_PATH;
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject().put("events", events).toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            // Any other code, for example 500, keeps every event, and the next dispatch sends them
            // again together with newer ones.
            if (code >= 200 && code < 300) {
                // Only this worker thread touches the queue, so nothing was added meanwhile.
                saveQueue(new JSONArray());
                if (debug) {
                    Log.d(TAG, "sent " + events.length() + " events");
                }
            } else {
                Log.w(TAG, "dispatch failed, HTTP " + code);
            }
        } catch (IOException | JSONException e) {
            // Nothing is saved on this path, so the stored queue is unchanged.
            Log.w(TAG, "dispatch failed, events kept", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A missing key gives an empty array. An unreadable string also gives an empty array, and the
     * next saveQueue overwrites that string, so its events are lost at that point.
     */
    private JSONArray loadQueue() {
        String stored = getQueuePrefs().getString(QUEUE_KEY, null);
        if (stored != null) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                Log.e(TAG, "stored queue unreadable, dropped", e);
            }
        }
        return new JSONArray();
    }

    private void saveQueue(JSONArray events) {
        // commit writes synchronously, so the next intent reads the updated queue.
        getQueuePrefs().edit().putString(QUEUE_KEY, events.toString()).commit();
    }

    private SharedPreferences getQueuePrefs() {
        return getSharedPreferences(QUEUE_PREFS, MODE_PRIVATE);
    }
}
