/*
 * Keeps one process-wide EbMatchesApi. registerDefaultApi replaces any api set before, and the
 * registry holds nothing until it is first called.
 */
package com.selbero.azimov.services;

/**
 * Holds the matches api the app uses.
 */
public class MatchesApiRegistry {

    private static final MatchesApiRegistry sInstance = new MatchesApiRegistry();

    private EbMatchesApi mDefaultApi;

    public static MatchesApiRegistry getInstance() {
        return sInstance;
    }

    public void registerDefaultApi(EbMatchesApi api) {
        mDefaultApi = api;
    }
}
