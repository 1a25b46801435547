/*
 * Holds process-wide values in a HashMap behind one eagerly created instance, with every map
 * access synchronized on that instance. The typed put overloads box the value and forward to the
 * Object version. Nothing is persisted, so values last only until clearPrefsCache or the end of
 * the process.
 */
package com.selbero.azimov.model;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory values for the open event database (check times, settings looked up or injected
 * from the pid); cleared when a database is opened.
 */
public class PrefsCache {

    private static final PrefsCache sInstance = new PrefsCache();

    private final Map<String, Object> mValues = new HashMap<>();

    public static PrefsCache getInstance() {
        return sInstance;
    }

    public synchronized void clearPrefsCache() {
        mValues.clear();
    }

    public synchronized boolean contains(String key) {
        return mValues.containsKey(key);
    }

    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    public synchronized long get(String key, long def) {
        Object v = mValues.get(key);
        // A stored Integer, Long or other Number is converted to long; a missing key or a
        // non-number such as a String gives def.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public synchronized void put(String key, Object value) {
        mValues.put(key, value);
    }

    public void put(String key, long value) {
        put(key, (Object) value);
    }

    public void put(String key, String value) {
        put(key, (Object) value);
    }

    public void put(String key, boolean value) {
        put(key, (Object) value);
    }
}
