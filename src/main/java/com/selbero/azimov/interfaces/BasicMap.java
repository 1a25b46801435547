package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map screen whose camera and controls can be set.
 */
public interface BasicMap {

    void centerMap();

    void setZoomControlsEnabled(boolean enabled);

    void setGesturesEnabled(boolean enabled);

    /**
     * The map fragment embedded in the screen.
     */
    SupportMapFragment getMapFragment();
}
