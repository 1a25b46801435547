package com.selbero.azimov.fragments;

import android.database.Cursor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.SqliteDB;

/**
 * Venue map module (side menu): a pin for every venue with coordinates. The map opens on the
 * region's saved centre, else the event's default location. The region is the Nav's serial (0 if
 * none).
 */
public class VenueMap_Fragment extends Map_F {

    /**
     * Kept open while its pins are shown; closed on the next refresh or when the view is
     * destroyed.
     */
    private Cursor mVenues;

    @Override
    protected void setUpMap() {
        super.setUpMap();
        final long region = getMapRegionSerial();
        // The keys carry the region serial, so each region keeps its own saved centre. Without
        // one, the event's default is used.
        final double lat = Prefs.getInstance().get(PREF_SAVED_LAT + region, getDefaultMapCenterLatitude());
        final double lon = Prefs.getInstance().get(PREF_SAVED_LON + region, getDefaultMapCenterLongitude());
        // The camera change that follows loads the pins (Map_F.onCameraChange).
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), getDefaultMapZoom()));
    }

    @Override
    protected void refreshMap() {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return;
        }
        // The previous cursor is closed before being replaced.
        closeVenues();
        mVenues = db.query("SELECT serial FROM venue WHERE latitude IS NOT NULL AND longitude IS NOT NULL"
                + " ORDER BY sort_order, serial");
        populateMapPins(mVenues);
    }

    @Override
    protected long getMapRegionSerial() {
        // Negative serials are clamped to 0, the same region as having no nav.
        return getNav() == null ? 0 : Math.max(0, getNav().getIntSerial());
    }

    @Override
    public void onDestroyView() {
        // The cursor is closed before the view is torn down.
        closeVenues();
        super.onDestroyView();
    }

    private void closeVenues() {
        if (mVenues != null) {
            mVenues.close();
            mVenues = null;
        }
    }
}
