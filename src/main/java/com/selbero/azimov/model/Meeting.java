package com.selbero.azimov.model;

/**
 * A meeting row; meetings get their own detail sections.
 */
public class Meeting extends DataObject {

    public Meeting(long serial) {
        // Both string arguments are "meeting"; the serial is passed through unchanged.
        super("meeting", "meeting", serial);
    }
}
