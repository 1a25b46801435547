package com.selbero.azimov.interfaces;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Supplies the position, zoom and pins of a map.
 */
public interface MapController {

    float getZoomLevel();

    LatLng getMapPosition();

    /**
     * Called with the activity before the controller supplies data.
     */
    void initMaps(Activity activity);

    void setOverlay(GoogleMap googleMap);
}
