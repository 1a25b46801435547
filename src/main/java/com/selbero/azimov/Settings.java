package com.selbero.azimov;

import android.content.Context;
import android.content.res.Resources;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.DatabaseUtil;

import java.util.Map;

/**
 * Configuration values by name (CONFIG_*, SEMANTICS_*, INFO_*, API_*). A value comes from, in
 * order: the PrefsCache (values injected at run time, e.g. from the pid), the event database table
 * "settings" (key, value), a string/bool/integer resource of the same name, the caller's default.
 */
public class Settings {

    private static final String TAG = "com.selbero.azimov.Settings";

    public static final String TABLE = "settings";

    private static Context sContext;
    // Rows of the settings table of the open database; null until read.
    private static Map<String, String> sValues;

    public static void initialize(Context context) {
        // Application context when there is one, so the static field does not hold an activity.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A new event database was opened: its settings are read again on the next look-up.
     */
    public static synchronized void onDatabaseOpen() {
        // Only the table rows are dropped; PrefsCache entries stored while the previous database
        // was open still answer first.
        sValues = null;
    }

    /**
     * The PrefsCache key under which the value of (key, def) is kept; putting a value there
     * overrides the database.
     */
    public static String getStringCacheId(String key, String def) {
        // The default is part of the id: getString("X", "a") is kept under "Settings::X::a", apart
        // from getString("X", "b").
        return "Settings::" + key + "::" + def;
    }

    public static String getString(String key, String def) {
        String cacheId = getStringCacheId(key, def);
        PrefsCache cache = PrefsCache.getInstance();
        // contains rather than get: a stored null is a real answer and is returned as null.
        if (cache.contains(cacheId)) {
            Object cached = cache.get(cacheId);
            return cached == null ? null : String.valueOf(cached);
        }

        Map<String, String> values = values();
        String value = values != null ? values.get(key) : null;
        if (value == null) {
            value = resourceValue(key);
        }
        if (value == null) {
            value = def;
        }
        // Before a database is open the answer may still change, so it is not kept.
        if (values != null) {
            cache.put(cacheId, value);
        }
        return value;
    }

    public static boolean getBoolean(String key, boolean def) {
        // Any other text, e.g. "false", "0" or "no", is false; blank or null gives the default.
        String value = getString(key, null);
        if (value == null || value.trim().isEmpty()) {
            return def;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }

    public static int getInt(String key, int def) {
        try {
            // The default goes through as text: 5 becomes "5" and parses back to 5. A non-number
            // such as "12px", or a stored null, gives def.
            return Integer.parseInt(getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return def;
        }
    }

    public static double getDouble(String key, double def) {
        try {
            return Double.parseDouble(getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return def;
        }
    }

    /**
     * True for a staging (debug) event database, set by its "CONFIG_debug" setting.
     */
    public static boolean isDebug() {
        return getBoolean("CONFIG_debug", false);
    }

    private static synchronized Map<String, String> values() {
        // Not read before a database is open; null then, and read on the first look-up after.
        if (sValues == null && Database.isDBOpened()) {
            sValues = DatabaseUtil.readPairs(TABLE, "key", TAG);
        }
        return sValues;
    }

    private static String resourceValue(String key) {
        if (sContext == null) {
            return null;
        }
        Resources res = sContext.getResources();
        // Resource types are tried in the order string, bool, integer; the first that exists wins.
        int id = Reflect.getResourceId("string", key);
        if (id != 0) {
            return res.getString(id);
        }
        id = Reflect.getResourceId("bool", key);
        if (id != 0) {
            return String.valueOf(res.getBoolean(id));
        }
        id = Reflect.getResourceId("integer", key);
        if (id != 0) {
            return String.valueOf(res.getInteger(id));
        }
        return null;
    }
}
