/*
 * Wraps one SharedPreferences file with overloaded get and put methods for strings, longs and
 * booleans, the overload being picked by the type of the default or value.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file (the "domain").
 */
public class SharedPrefs {

    private final SharedPreferences mPrefs;

    /**
     * @param multiProcess open the file in multi-process mode (re-read when other processes write it)
     */
    @SuppressWarnings("deprecation")
    public SharedPrefs(Context context, String domain, boolean multiProcess) {
        // MODE_MULTI_PROCESS is deprecated in the platform, hence the suppression.
        mPrefs = context.getSharedPreferences(domain,
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        // Reading a key stored under another type throws ClassCastException rather than returning
        // the default.
        return mPrefs.getString(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void put(String key, String value) {
        // Each put opens its own editor and applies it: memory changes at once, and the disk write
        // happens in the background.
        mPrefs.edit().putString(key, value).apply();
    }

    public void put(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
