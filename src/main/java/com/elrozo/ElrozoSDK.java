/*
 * Collects analytics events and hands each one to CloudService as an Intent, through a lazily
 * created singleton reached by static methods. setup checks and stores the API key and context,
 * saves the key, records device details and the daily.unique value, then starts a dispatch intent.
 * Values set through setEvent are remembered in a private preferences file and sent only when new
 * or changed. sendEvent, tag, purchaseEvent and counterEvent send on every call whose key passes
 * isInvalid. A context must be held, through setup, onStart or onStop, before any event is built.
 */
package com.elrozo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElrozoSDK {

    // android shared prefs
    private final static String PREF_UNIQUE_ID = "ELROZO_UNIQ_ID";
    private final static String PREF_LAST_KEY = "ELROZO_LAST_KEY";

    private static ElrozoSDK _instance = null;

    private static final String TAG = "com.elrozo.api.API";

    public static final String VERSION_2 ="3.0.3";

    String m_api_key ;
    Context m_ctx;
    /**
     * Browser ID sent with each event; set directly by setCFUUID, otherwise loaded or created by
     * id().
     */
    String m_browser_id;
    String m_client_id;
    private boolean m_debug;
    JSONObject m_configJSON;

    private String m_property_slug;


    /**
     * The property slug goes out only while this is true; otherwise every event carries an empty
     * slug.
     */
    private boolean m_isFederated;



    /**
     * Sent unchanged with every event as the sample_rate extra; stays 10 until setSampleRate
     * changes it.
     */
    private int m_sample_rate = 10;
    /**
     * Sequence number put on each event intent and then incremented, so the first event of the
     * process carries 0.
     */
    private int m_counter = 0;

    // lazily created singleton
    private static ElrozoSDK instance(){
        if (_instance == null) {
            _instance = new ElrozoSDK();
        }
        return _instance;
    }

    /**
     * Takes the context if none is held yet and, when no key is held, restores the key an earlier
     * setup saved.
     */
    public static void onStart(Context ctx){
        final ElrozoSDK api = instance();
        api.load(ctx);
    }

    public static void onStop(Context ctx){
        final ElrozoSDK api = instance();
        api.save(ctx);
    }

    public static void setup(String api_key, Context ctx) {
        // A key shorter than 3 or longer than 50 characters is ignored silently; for example, a
        // 2-character key leaves the SDK without a key, and no device or daily events are sent.
        if (api_key == null || api_key.length() < 3 || api_key.length() > 50) {
            return;
        }

        final ElrozoSDK api = instance();
        api.m_api_key = api_key;
        // Keeps the application context rather than the caller's, because the singleton outlives
        // any activity passed in.
        api.m_ctx = ctx.getApplicationContext();
        // Saving before the events below persists the key under "_ELROZO_KEY_", so a later onStart
        // can restore it through load.
        api.save(ctx);
        // Device details go through setEvent, so each is sent only on first run or when its value
        // changes, for example after an OS update.
        api.dumpSysStats();
        api.loadConfig();

        // send the daily.unique event once per day
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        // The formatted day differs from the remembered one on the first setup of each calendar
        // day, so remember reports it as new and the event is sent once that day.
        String eventValue = sdf.format(ts);
        api.setEvent_("daily.unique", eventValue);

        // fire off once at APP start time
        api.dispatch_();
    }

    /**
     * Unlike setEvent, this sends on every call, with the value passed as-is and type "S".
     */
    public static void sendEvent(String key, String value) {
        if(isInvalid(key)){
            return;
        }
        final ElrozoSDK api = instance();
        api.sendEvent_(key, value, "S");
    }

    /**
     * The ID is only held in memory, so id() returns it without reading preferences, and it is not
     * written to storage.
     */
    public static void setCFUUID(String browserId) {
        final ElrozoSDK api = instance();
        if(isInvalid(browserId)){
            return;
        }
        api.setID_(browserId);
    }
    private synchronized void setID_(String browserId) {
        m_browser_id = browserId;
    }

    /**
     * Sends only when remember reports the value as new or different from the stored one.
     */
    private void setEvent_(String eventName, String eventValue) {
        boolean firstTime = remember(eventName, eventValue);
        if (firstTime)
            sendEvent(eventName, eventValue);
    }

    /**
     * A valid key is non-null, non-empty and at most 255 characters long; a 255-character key
     * passes and a 256-character key is rejected.
     */
    private static boolean isInvalid(String key) {
        if(key ==null || key.contentEquals("")||key.length()>255){
            return true;
        }
        return false;
    }

    public static void setEvent(String eventName, String eventValue) {
        if(isInvalid(eventName)){
            return;
        }

        final ElrozoSDK api = instance();
        api.setEvent_(eventName,eventValue);
    }

    /**
     * A one-element array sends that string as action.tag. Any other length, including zero, sends
     * the elements as a JSON array string, so {"a","b"} becomes ["a","b"] and an empty array
     * becomes []. A null array throws.
     */
    public static void tag(String[] strings) {
        final ElrozoSDK api = instance();
        JSONArray array = new JSONArray();
        if (strings.length == 1) {
            // single call to tag
            api.sendEvent_("action.tag", strings[0], "S");
        } else {
            // do an array of tag
            for (int i = 0; i < strings.length; i++) {
                array.put(strings[i]);
            }
            // send it off - NOTE this is a different type
            api.sendEvent_("action.tag_hierarchy", array.toString(), "T");
        }
    }

    /**
     * Each property is remembered under its own key, so only the values that changed are sent
     * again.
     */
    private void dumpSysStats() {
        String keyOS = "device.os_name";
        String valueOS = "Android";
        setEvent(keyOS, valueOS);

        String keyOSVersion = "device.type";
        String valueOSVersion = android.os.Build.MODEL;
        setEvent(keyOSVersion, valueOSVersion);
        Log.d(TAG, android.os.Build.MODEL);

        String keyOSType = "device.os";
        String valueOSType = Build.VERSION.RELEASE;
        setEvent(keyOSType, valueOSType);
        Log.d(TAG, Build.VERSION.RELEASE);


        String key_DISPLAY = "device.DISPLAY";
        String value_DISPLAY = Build.DISPLAY;
        setEvent(key_DISPLAY, value_DISPLAY);
        Log.d(TAG, Build.DISPLAY);

        String key_CPU_ABI = "device.CPU_API";
        String value_CPU_ABI = Build.CPU_ABI;
        setEvent(key_CPU_ABI, value_CPU_ABI);
        Log.d(TAG,Build.CPU_ABI);

    }

    /**
     * Type "O" is chosen when the string parses as a JSON object, such as {"price":5}. Anything
     * else, such as "5" or a JSON array, fails to parse and is sent as "S".
     */
    public static void purchaseEvent(String item, String eventJSONString) {
        final ElrozoSDK api = instance();
        try {
            new JSONObject(eventJSONString);
            api.sendEvent_(item, eventJSONString, "O");
        } catch (Exception e) {
            api.sendEvent_(item, eventJSONString, "S");
        }
    }

    /**
     * Wraps the name and count as {"item":name,"count":value} under the fixed key action.counter,
     * so the name itself never goes through isInvalid.
     */
    public static void counterEvent(String name, int eventValue) {
        try {
            final ElrozoSDK api = instance();
            JSONObject obj = new JSONObject();
            obj.put("item", name);
            obj.put("count", eventValue);
            api.sendEvent_("action.counter", obj.toString(), "O");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No range check is made; zero or a negative rate is passed to the service as given.
     */
    public static void setSampleRate(int rate){
        ElrozoSDK api = instance();
        api.setSampleRate_(rate);
    }

    public static void setFederated(boolean val){
        ElrozoSDK api = instance();
        api.setFederated_(val);
    }

    private void setFederated_(boolean val) {
        this.m_isFederated = val;
    }

    public static void setPropertySlug(String val){
        ElrozoSDK api = instance();
        api.setPropertySlug_(val);
    }

    private void setPropertySlug_(String val) {
        this.m_property_slug = val;
    }

    public static void dispatch(){
        ElrozoSDK api = instance();
        api.dispatch_();
    }

    public static void setDebug(boolean debug) {
        ElrozoSDK api = instance();
        api.setDebug_(debug);
    }

    private void setSampleRate_(int rate) {
        m_sample_rate = rate;
    }

    /**
     * Returns the held ID, else the one stored under ELROZO_UNIQ_ID, else a new random UUID. A new
     * UUID is committed so later launches reuse it.
     */
    private synchronized String id(Context context) {
        if (m_browser_id == null) {
            SharedPreferences sp = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            m_browser_id = sp.getString(PREF_UNIQUE_ID, null);
            if (m_browser_id == null) {
                m_browser_id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PREF_UNIQUE_ID, m_browser_id);
                editor.commit();
            }
        }
        return m_browser_id;
    }

    private synchronized void put_key(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_UNIQUE_ID, key);
        editor.commit();
    }

    private synchronized String pref_get(String key) {
        SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    /**
     * Stores the value and returns true when the key has no stored value or the stored one differs
     * ignoring case. For example, stored "abc" with new "ABC" returns false and writes nothing. A
     * null value with an existing entry throws NullPointerException, and m_ctx must already be
     * set.
     */
    private synchronized boolean remember(String key, String value) {
        // The same preferences file holds the unique ID, the saved key and every remembered event
        // value, so event names must not reuse "ELROZO_UNIQ_ID" or "_ELROZO_KEY_".
        SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String val = sp.getString(key, null);
        boolean firstTime = false;
        if (val == null) {
            // first time
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            firstTime=true;
        } else {
            // has an event but value doesn't match, reset and save
            if(!value.equalsIgnoreCase(val)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, value);
                editor.commit();
                firstTime=true;
            }
        }
        return firstTime;
    }

    private void setDebug_(boolean debug) {
        m_debug = debug;
    }

    /**
     * Starts CloudService with message_type 2 and only the debug flag, unlike the type 1 event
     * intents.
     */
    private void dispatch_() {
        Intent intent = new Intent(m_ctx, CloudService.class);
        intent.putExtra("message_type", 2);
        intent.putExtra("enable_debug", m_debug);
        m_ctx.startService(intent);
    }

    /**
     * m_ctx must be set first or building the intent fails. m_api_key may still be null if setup
     * was never called or rejected the key.
     */
    private void sendEvent_(String key, String value, String type) {
        if(isInvalid(key)){
            return;
        }
        Intent intent = new Intent(m_ctx, CloudService.class);
        intent.putExtra("api_key", m_api_key);
        intent.putExtra("browser_id", id(m_ctx));
        intent.putExtra("event_key", key);
        intent.putExtra("event_value", value);
        intent.putExtra("message_type", 1);
        intent.putExtra("event_type", type);
        intent.putExtra("enable_debug", m_debug);
        intent.putExtra("sample_rate", m_sample_rate);
        intent.putExtra("counter", m_counter++);

        // Being federated without a slug set sends an empty slug, the same as not being federated.
        if (m_isFederated) {
            intent.putExtra("property_slug", (m_property_slug != null ? m_property_slug : ""));
        } else {
            intent.putExtra("property_slug", "");
        }

        m_ctx.startService(intent);
    }

    /**
     * The context is set first because pref_get reads through m_ctx.
     */
    private void load(Context ctx) {
        if (m_ctx == null) {
            m_ctx = ctx.getApplicationContext();
        }

        if (m_api_key == null || m_api_key == "") {
            // try storage to fix it up
            m_api_key = pref_get("_ELROZO_KEY_");
        }
    }

    /**
     * Only sets the context if none is held yet, so the application context of the first context
     * passed is kept for the life of the singleton.
     */
    private void save(Context ctx) {
        if (m_ctx == null) {
            m_ctx = ctx.getApplicationContext();
        }
        // remember writes only when the key differs from the saved one, so calling onStop
        // repeatedly does not rewrite it.
        if (m_api_key != null) {
            remember("_ELROZO_KEY_", m_api_key);
        }
    }


    private void loadConfig() {
        if (m_configJSON == null) {

            SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            sp.getString("ELROZO_JSON_CONFIG", null);
        }
    }



}
