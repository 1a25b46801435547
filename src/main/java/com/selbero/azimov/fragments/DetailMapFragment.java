package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.controllers.DetailMapController;
import com.selbero.azimov.interfaces.DetailMap;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Map showing venue markers; tapping a marker's info window posts that venue.
 */
public class DetailMapFragment extends BasicMapFragment implements DetailMap {


    /**
     * The map click listener, map clicks are ignored
     */
    private GoogleMap.OnMapClickListener mMapClickListener = latLng -> {
    };

    /**
     * Listens for when data is loaded and controls the map with the data
     */
    protected OnMapDataReadyListener mOnDataReadyListener = new OnMapDataReadyListener() {


        /**
         * A map of the markers and their ID
         */
        private Map<Long, Marker> mMarkerMap = new HashMap<>();

        @Override
        public void onDataReady() {
            // Center the map
            centerMap();

            // The listener is set again every time data is ready, replacing the previous one.
            getMapAsync(googleMap -> googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Loop through the markers
                    for (Map.Entry<Long, Marker> entry : mMarkerMap.entrySet()) {
                        // Each marker maps to one id, so at most one venue is posted per tap.
                        if (marker.equals(entry.getValue())) {
                            // The current ID of the marker
                            final long id = entry.getKey();
                            // Create the venue
                            final Venue venue = new Venue(id);
                            // Post the venue so its info can be shown
                            ReplaceInfoUtil.post(venue);
                        }
                    }
                }
            }));

        }

        @Override
        public void onPinReady(MarkerOptions options, final long id) {
            getMapAsync(googleMap -> {
                // The marker
                final Marker marker = googleMap.addMarker(options);
                // Add to marker map
                Marker oldMarker = mMarkerMap.put(id, marker);
                if (oldMarker != null) {
                    oldMarker.remove();
                }
            });

        }


    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller is initialised only when the map is ready and the fragment is still
        // attached; a detached fragment skips this setup.
        getMapAsync(googleMap -> {


            // If we have an activity
            final Activity activity = getActivity();
            if (activity != null) {
                googleMap.setOnMapClickListener(mMapClickListener);
                mController.initMaps(activity);
                mController.setOverlay(googleMap);
            }

        });
    }

    @Override
    protected MapController getController() {
        // Called from the base onActivityCreated after mVenue is set, so mVenue may be null when
        // the nav serial was not a positive number.
        return new DetailMapController(mVenue, mOnDataReadyListener);
    }

    @Override
    public boolean onBackPress() {
        // A slave pops itself off the back stack and consumes the press; getActivity must be
        // non-null here.
        if (isSlave()) {
            // Pop the slave, This will now replace the master if one
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onBackPress();
    }

    /**
     * Sees if this fragment is a slave fragment
     *
     * @return true if this is a slave
     */
    protected final boolean isSlave() {
        final Bundle args = getArguments();
        return args != null && "slave".equals(args.getString("side"));
    }
}
