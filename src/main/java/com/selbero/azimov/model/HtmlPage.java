package com.selbero.azimov.model;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML pages built from the event database, cached by name until another database is opened.
 */
public class HtmlPage {

    /**
     * Shared by all pages; every access goes through the class lock.
     */
    private static final Map<String, String> sCache = new HashMap<>();

    public static synchronized void clearCache() {
        sCache.clear();
    }
}
