package com.selbero.azimov.util;

/**
 * Settings of the deep (in-app) map. No screen reads them yet; the cached instance is dropped with
 * {@link #clearInstance()} when another database is opened.
 */
public class DeepMapSettings {

    private static DeepMapSettings sInstance;

    public static synchronized void clearInstance() {
        sInstance = null;
    }
}
