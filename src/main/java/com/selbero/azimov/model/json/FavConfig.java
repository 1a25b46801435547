package com.selbero.azimov.model.json;

/**
 * The favorites configuration of the event database. No screen reads it yet; the cached instance is
 * dropped with {@link #clearInstance()} when another database is opened.
 */
public class FavConfig {

    private static FavConfig sInstance;

    /**
     * This only drops the reference; code still holding the old instance keeps using it.
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }
}
