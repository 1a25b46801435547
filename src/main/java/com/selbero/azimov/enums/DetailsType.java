package com.selbero.azimov.enums;

/**
 * Kind of object a details page shows.
 */
public enum DetailsType {
    EVENT, VENUE, INDEX, ATTENDEE, LEAD
}
