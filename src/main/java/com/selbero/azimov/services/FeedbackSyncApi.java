package com.selbero.azimov.services;

/**
 * Sync of session feedback; products may name a subclass with its own static getInstance().
 */
public class FeedbackSyncApi {

    private static final FeedbackSyncApi sInstance = new FeedbackSyncApi();

    /**
     * Static, so a subclass hides this method rather than overriding it.
     */
    public static FeedbackSyncApi getInstance() {
        return sInstance;
    }
}
