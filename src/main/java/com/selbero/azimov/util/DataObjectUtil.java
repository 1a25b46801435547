package com.selbero.azimov.util;

import android.support.annotation.Nullable;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;

public class DataObjectUtil {

    /** The object itself when it is a venue, else the venue of its venue_ref column; null if none. */
    @Nullable
    public static Venue getVenueFromObject(@Nullable DataObject object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Venue) {
            return (Venue) object;
        }
        Long venueSerial = MathUtil.parseLong(object.getValue("venue_ref"), null);
        if (venueSerial == null || venueSerial <= 0) {
            return null;
        }
        Venue venue = new Venue(venueSerial);
        return venue.exist() ? venue : null;
    }
}
