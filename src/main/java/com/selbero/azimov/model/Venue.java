package com.selbero.azimov.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;

/**
 * A venue row. Venues nest through parent_ref: rooms in a building, or the stops of an audio tour
 * (the tour is the parent, its stops are ordered by sort_order).
 */
public class Venue extends DataObject {

    private static final String TAG = "com.selbero.azimov.model.Venue";

    public Venue(long serial) {
        super("venue", "venue", serial);
    }

    public String subtitle() {
        return getValue("subtitle");
    }

    /** The position, or null when the venue has no coordinates. */
    public LatLng latLng() {
        final String lat = getValue("latitude");
        final String lon = getValue("longitude");
        // Both coordinates are needed; one empty value gives null, never a position with a 0
        // coordinate.
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (NumberFormatException e) {
            // Unparsable text is logged and treated like missing coordinates.
            Log.d(TAG, "latLng " + serial() + ": " + lat + "," + lon);
            return null;
        }
    }

    /** The parent venue (or tour) serial, -1 when there is none. */
    public long parent_ref() {
        // A stored 0 or negative ref counts as no parent, so callers only ever see a positive
        // serial or -1.
        final long ref = getLongValue("parent_ref", -1);
        return ref > 0 ? ref : -1;
    }

    public String pinPictureUrl() {
        return getValue("pin_picture_url");
    }

    public int venueCategoryRef() {
        // A missing category gives -1; the cast keeps only the low 32 bits of the stored number.
        return (int) getLongValue("venue_category_ref", -1);
    }

    /** Zoom level for maps centred on this venue, 0 when none is set. */
    public float zoomLevel() {
        final String zoom = getValue("zoom_level");
        try {
            return TextUtils.isEmpty(zoom) ? 0 : Float.parseFloat(zoom);
        } catch (NumberFormatException e) {
            // An unparsable zoom is logged and read as 0, the same as none set.
            Log.d(TAG, "zoomLevel " + serial() + ": " + zoom);
            return 0;
        }
    }

    /**
     * Number of events held at this venue; with includeSubVenues also those in its child venues
     * (e.g. the rooms of a building).
     */
    public int eventCount(boolean includeSubVenues) {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return 0;
        }
        final String serial = String.valueOf(serial());
        // The subquery reaches direct children only; events in a child's own children are not
        // counted.
        final String sql = includeSubVenues
                ? "SELECT COUNT(*) FROM event WHERE venue_ref = ? OR venue_ref IN (SELECT serial FROM venue WHERE parent_ref = ?)"
                : "SELECT COUNT(*) FROM event WHERE venue_ref = ?";
        Cursor cursor = null;
        try {
            // The sub-venue query has two placeholders, so the serial is bound twice.
            cursor = db.query(sql, includeSubVenues ? new String[]{serial, serial} : new String[]{serial});
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            // Query errors are logged and counted as zero events, the same as when no database is
            // open.
            Log.e(TAG, "eventCount", e);
            return 0;
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    /** The child venues (tour stops), column 0 = serial (also as _id for list adapters), in sort order. The caller closes it. */
    public Cursor subVenuesSortOrder() {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return null;
        }
        // Ties in sort_order fall back to serial, so the stops keep one stable order. Null when no
        // database is open.
        return db.query("SELECT serial, serial AS _id FROM venue WHERE parent_ref = ? ORDER BY sort_order, serial",
                new String[]{String.valueOf(serial())});
    }

    public void openDetails() {
        ReplaceInfoUtil.post(this);
    }
}
