package com.selbero.azimov.interfaces;

/**
 * A product's outside service told about the attendee-list opt in/out.
 */
public interface IExternalOptInApi {

    /**
     * Syncs the choice and then runs {@code then}.
     */
    void sync(boolean isOptIn, Runnable then);
}
