package com.selbero.azimov.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

/**
 * Map data of one venue: centred on the venue at its zoom level, with one pin for it. The venue row
 * is read on a worker thread; the listener is called on the UI thread.
 */
public class DetailMapController implements MapController {

    /** Zoom used when the venue sets none (street level). */
    private static final float DEFAULT_ZOOM = 16f;

    private final Venue mVenue;
    private final OnMapDataReadyListener mListener;
    private volatile LatLng mPosition;
    /**
     * volatile because these are written on the worker thread and read on the UI thread after
     * onDataReady.
     */
    private volatile float mZoom = DEFAULT_ZOOM;

    public DetailMapController(Venue venue, OnMapDataReadyListener listener) {
        mVenue = venue;
        mListener = listener;
    }

    @Override
    public float getZoomLevel() {
        return mZoom;
    }

    @Override
    public LatLng getMapPosition() {
        return mPosition;
    }

    @Override
    public void initMaps(final Activity activity) {
        // Without a venue, neither listener callback is ever called.
        if (mVenue == null) {
            return;
        }
        new Thread(() -> {
            final LatLng position = mVenue.latLng();
            // A venue without coordinates gives no callback, and mPosition stays null.
            if (position == null) {
                return;
            }
            mPosition = position;
            // A zoom of zero or less keeps the default of 16.
            if (mVenue.zoomLevel() > 0) {
                mZoom = mVenue.zoomLevel();
            }
            // Data ready is signalled before the pin is fetched, so the map can be placed while
            // the pin picture loads.
            Util.runOnUiThread(mListener::onDataReady);

            final MarkerOptions options = new MarkerOptions()
                    .position(position)
                    .title(mVenue.name())
                    .snippet(mVenue.subtitle());
            String pinUrl = mVenue.pinPictureUrl();
            // Pin order: the venue's own picture, then its category's, then the bundled default.
            if (TextUtils.isEmpty(pinUrl)) {
                pinUrl = new VenueCategory(mVenue.venueCategoryRef()).pinPictureUrl();
            }
            if (TextUtils.isEmpty(pinUrl)) {
                final Bitmap pin = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin_default);
                deliverPin(options, pin);
            } else {
                // A pin picture that fails to load falls back to the default marker.
                ImageUtil.loadBitmapMapMarkerFromUrl(pinUrl, bitmap -> deliverPin(options, bitmap));
            }
        }).start();
    }

    private void deliverPin(MarkerOptions options, Bitmap pin) {
        // A null bitmap, from a failed load or decode, gets the default marker icon.
        options.icon(pin != null ? BitmapDescriptorFactory.fromBitmap(pin) : BitmapDescriptorFactory.defaultMarker());
        // The listener gets the venue serial with the options, on the UI thread.
        Util.runOnUiThread(() -> mListener.onPinReady(options, mVenue.serial()));
    }

    /** Applies the map base layer: satellite imagery when the app is configured for it. */
    @Override
    public void setOverlay(GoogleMap googleMap) {
        googleMap.setMapType(CONFIG.satelliteMapView() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }
}
