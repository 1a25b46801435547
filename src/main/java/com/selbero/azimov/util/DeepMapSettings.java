package com.selbero.azimov.util;

/**
 * Settings of the deep (in-app) map, read once from the event database table deep_map_settings
 * (name, value) and dropped with {@link #clearInstance()} when another database is opened.
 */
public class DeepMapSettings {

    private static DeepMapSettings sInstance;

    public static synchronized void clearInstance() {
        sInstance = null;
    }
}
