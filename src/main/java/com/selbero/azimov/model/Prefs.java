/*
 * Stores settings per event in a SharedPreferences file named by the fixed prefix plus the pid
 * from Model.getPid(). getInstance re-reads the pid on every call and replaces the cached instance
 * when the pid differs, so callers should fetch it each time rather than keep a reference across
 * an event switch. Every write goes through apply(), which updates the in-memory values at once
 * and writes them to disk in the background.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;

/**
 * Preferences of the current event (pid): one SharedPreferences file per pid, so switching events
 * switches the stored values.
 */
public class Prefs {

    private static final String FILE_PREFIX = "com.selbero.azimov.model.Prefs.";

    private static Prefs sInstance;

    private final String mPid;
    private final SharedPreferences mPrefs;

    private Prefs(String pid) {
        mPid = pid;
        mPrefs = Controller.getContext().getSharedPreferences(FILE_PREFIX + pid, Context.MODE_PRIVATE);
    }

    public static synchronized Prefs getInstance() {
        String pid = Model.getPid();
        // Example: an instance for pid "A" is cached and the pid is now "B"; the equals test fails
        // and a new instance opens prefix + "B", leaving the "A" file as it was.
        if (sInstance == null || !sInstance.mPid.equals(pid)) {
            sInstance = new Prefs(pid);
        }
        return sInstance;
    }

    /**
     * Removes every value stored for the current event.
     */
    public static void clear() {
        getInstance().mPrefs.edit().clear().apply();
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public String get(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public boolean get(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public long get(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public float get(String key, float def) {
        return mPrefs.getFloat(key, def);
    }

    public double get(String key, double def) {
        // Doubles are kept as their raw long bits.
        return mPrefs.contains(key) ? Double.longBitsToDouble(mPrefs.getLong(key, 0L)) : def;
    }

    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void put(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
