/*
 * Besides string contains, get, put and remove, it exposes the backing SharedPreferences.
 */
package com.selbero.azimov.interfaces;

import android.content.SharedPreferences;

/**
 * A string key/value store.
 */
public interface Preference {

    boolean contains(String key);

    String get(String key, String def);

    void put(String key, String value);

    void remove(String key);

    SharedPreferences getSharedPrefs();
}
