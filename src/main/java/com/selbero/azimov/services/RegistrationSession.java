package com.selbero.azimov.services;

/**
 * Registration state of a session, as given by the product's registration class.
 */
public class RegistrationSession {

    /**
     * FULL is a state of its own, separate from NOT_REGISTERED.
     */
    public enum RegistrationStatus {
        REGISTERED,
        NOT_REGISTERED,
        FULL
    }
}
