package com.selbero.azimov.model.json;

/**
 * The favorites configuration of the event: the JSON setting "CONFIG_fav_config", read once per
 * event database.
 */
public class FavConfig {

    private static FavConfig sInstance;

    public static synchronized void clearInstance() {
        sInstance = null;
    }
}
