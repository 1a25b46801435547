package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Told by a {@link MapController} when the map position is known and when each pin is ready.
 * Calls may come on any thread.
 */
public interface OnMapDataReadyListener {

    void onDataReady();

    /**
     * id is the serial of the object the pin stands for.
     */
    void onPinReady(MarkerOptions options, long id);
}
