package com.selbero.azimov.pojo;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Screens built for the open event database, kept by key so they are made once; dropped when
 * another database is opened.
 */
public class ScreenHelper {

    private static final Map<String, Fragment> sScreens = new HashMap<>();

    /**
     * Synchronized on the class because the HashMap itself is not thread-safe.
     */
    public static synchronized void clear() {
        sScreens.clear();
    }
}
