package com.selbero.azimov.model;

/**
 * A venue category row; its pictures stand in for venues that have none.
 */
public class VenueCategory extends DataObject {

    public VenueCategory(long serial) {
        super("venue_category", "venue_category", serial);
    }

    /**
     * The stored column value, read the same way as in Venue.pinPictureUrl.
     */
    public String pinPictureUrl() {
        return getValue("pin_picture_url");
    }
}
