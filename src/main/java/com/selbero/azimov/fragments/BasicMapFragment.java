package com.selbero.azimov.fragments;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.BasicMap;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;

/**
 * Map fragment whose map settings are queued through getMapAsync, so they apply once the GoogleMap
 * exists.
 */
public abstract class BasicMapFragment extends SupportMapFragment implements BasicMap, AzimovFragment {

    private static final String TAG = "BasicMapFragment";


    protected MapController mController;

    private boolean mGesturesEnabled = true;
    private boolean mZoomControlsEnabled = true;

    protected Venue mVenue;

    private Nav mNav;

    /**
     * Helper to check the users permission status for location
     */
    private DangerousPermissionHelper mPermissionHelper;

    public BasicMapFragment() {
        mPermissionHelper = new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public Nav getNav() {
        return getNavFromArgs();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The venue must be read before getController, because subclasses build the controller
        // from mVenue.
        getVenueFromArgs();
        mController = getController();
        applySettings();
    }

    /**
     * Gets the venue so that we can default the setup
     */
    private void getVenueFromArgs() {
        try {
            // The nav serial must parse as a long; a non-numeric serial is logged and leaves
            // mVenue null, as does a serial of zero or below, e.g. "0" or "-1".
            final long serial = Long.valueOf(getNavFromArgs().getSerial());
            if (serial > 0) {
                // Get the venue from the serial
                mVenue = new Venue(serial);
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "getVenueFromArgs");
        }
    }

    /**
     * Get the nav from the args
     *
     * @return the navigation
     */
    protected Nav getNavFromArgs() {
        if (mNav == null) {
            // Get the arguments
            final Bundle args = getArguments();
            if (args != null) {
                // Get the navigation from the args
                final Uri uri = args.getParcelable("navigation");
                if (uri != null) {
                    mNav = new Nav(uri);
                }
            }
        }
        return mNav;
    }

    @Override
    public void centerMap() {
        // Runs when the map is ready and keeps the controller's zoom level, moving the camera
        // without animation; a null position leaves the camera where it is.
        getMapAsync(googleMap -> {
            final LatLng center = getInitialMapPosition();
            if (center != null) {
                // Get the current zoom level
                final float zoomLevel = mController.getZoomLevel();
                // The new camera update
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, zoomLevel);
                // Move the camera to the new location and zoom
                googleMap.moveCamera(cameraUpdate);
            }
        });

    }

    /**
     * Gets the center position
     *
     * @return the initial center position
     */
    protected LatLng getInitialMapPosition() {
        return mController.getMapPosition();
    }

    /**
     * Applys all the settings to the map
     */
    private void applySettings() {
        setUpMapGestures();
        setUpZoomControls();
        // The my-location layer is only enabled when the fine location permission is already
        // granted, since enabling it without that permission throws a SecurityException.
        if (mPermissionHelper.isPermissionEnabledByUser()) {
            getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
        }
    }

    @Override
    public void setZoomControlsEnabled(final boolean enabled) {
        // The flag is stored first so the queued callback reads the latest value even if the map
        // becomes ready later.
        mZoomControlsEnabled = enabled;
        setUpZoomControls();
    }

    /**
     * Sets up the basic controls on the map
     */
    private void setUpZoomControls() {
        getMapAsync(googleMap -> googleMap.getUiSettings().setZoomControlsEnabled(mZoomControlsEnabled));
    }

    @Override
    public void setGesturesEnabled(final boolean enabled) {
        mGesturesEnabled = enabled;
        setUpMapGestures();
    }

    /**
     * Sets up the map gestures
     */
    private void setUpMapGestures() {
        getMapAsync(googleMap -> googleMap.getUiSettings().setAllGesturesEnabled(mGesturesEnabled));
    }


    @Override
    public SupportMapFragment getMapFragment() {
        return this;
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        return getNavFromArgs().getTitle();
    }

    @Override
    public Context getApplicationContext() {
        return null;
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }

    @Override
    public Fragment getRightDrawer() {
        return null;
    }

    @Override
    public void onPlacementChanged(final FragmentPlacement fragmentPlacement) {

    }

    /**
     * Gets the controller
     *
     * @return a controller
     */
    protected abstract MapController getController();

}
