package com.selbero.azimov.interfaces;

/**
 * A tag an attendee can carry
 */
public interface Tag {

    /**
     * The serial is a String.
     */
    String getSerial();

    String getName();
}
