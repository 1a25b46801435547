/*
 * Wraps one fixed-name SharedPreferences file, created on the first synchronized getInstance call
 * with the Controller's context, for values that stay the same whatever the event. Getters return
 * the default when the key is absent, and writes use apply(), so readers see them at once and they
 * reach disk later.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;

/**
 * App-wide preferences, shared by every event (current pid, database paths and versions...).
 */
public class PrefsGlobal {

    private static final String FILE_NAME = "com.selbero.azimov.model.PrefsGlobal";

    private static PrefsGlobal sInstance;

    private final SharedPreferences mPrefs;

    private PrefsGlobal(Context context) {
        mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsGlobal getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsGlobal(Controller.getContext());
        }
        return sInstance;
    }

    /**
     * Lets callers use SharedPreferences features that the typed wrappers do not cover, such as
     * types other than int, String and boolean.
     */
    public SharedPreferences getSharedPrefs() {
        return mPrefs;
    }

    public int get(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public String get(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public boolean get(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void put(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
