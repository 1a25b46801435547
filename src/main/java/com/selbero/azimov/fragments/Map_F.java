package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.map.AzimovSupportMapFragment;
import com.selbero.azimov.map.ShareMarkerUtil;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.alert.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class Map_F extends AzimovDialog_F
        implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnInfoWindowClickListener,
        AzimovSupportMapFragment.OnMapFragmentAttachedListener {

    public static final String PREF_SAVED_POS_IS_DEFAULT = "PREF_SAVE_POS_IS_DEFAULT";

    public static final String PREF_SAVED_LAT = "PREF_SAVED_LAT";
    public static final String PREF_SAVED_LON = "PREF_SAVED_LON";
    public static final String PREF_SAVED_ZOOM_LEVEL = "PREF_SAVED_ZOOM_LEVEL";
    public static final String PREF_SAVED_ZOOM_MIN = "PREF_SAVED_ZOOM_MIN";
    public static final String PREF_SAVED_ZOOM_MAX = "PREF_SAVED_ZOOM_MAX";

    public static final String EXTRA_MAP_REGION_SERIAL = "EXTRA_MAP_REGION_SERIAL";
    public static final String EXTRA_DEEP_MAP_CENTER = "extra_deep_map_center";
    public static final String EXTRA_IS_DEEP_MAP = "extra_is_deep_map";

    /**
     * GoogleMap object used inside the fragment:
     */
    protected GoogleMap mMap;
    private LongSparseArray<Marker> mMapMarkers = new LongSparseArray<Marker>();
    private long mMarkerInfoWindowToOpenSerial = -1;

    private int mOldZoomLevel = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gmap, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initMapFragment();
    }

    protected void initMapFragment() {
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null && Util.isOpenGlV2Ready(getActivity())) {
            if (Util.isGoogleMapsV2Installed(getActivity())) {
                // Looks up in the child manager, where the map fragment is added, so resuming
                // again adds no second one; one the child manager restored is asked for its map.
                Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapfragment_layout);
                if (mapFragment == null || !(mapFragment instanceof AzimovSupportMapFragment)) {
                    mapFragment = new AzimovSupportMapFragment();
                    ((AzimovSupportMapFragment) mapFragment).setMapFragmentAttachedListener(this);

                    getChildFragmentManager()
                            .beginTransaction()
                            .add(R.id.mapfragment_layout, mapFragment)
                            .commit();
                } else {
                    onMapFragmentAttached();
                }

            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("This app won't run without Google Maps, which is missing from your device.");
                dialog.setPositiveButton("Get Google Maps", (dialog1, which) -> {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    PackageManager manager = getActivity().getPackageManager();
                    if (goToMarket.resolveActivity(manager) != null) {
                        startActivity(goToMarket);
                        // The activity is closed because the screen cannot work until Google Maps
                        // is installed.
                        getActivity().finish();
                    } else {
                        AlertUtil.getPopupAlert().text(R.string.playstore_unavailable).show();
                    }
                });
                // Cancel also closes the activity, as the map cannot be shown.
                dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> getActivity().finish());
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
    }

    @Override
    public void onMapFragmentAttached() {
        // Try to obtain the map from the SupportMapFragment.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapfragment_layout);
        // Called by the child map fragment once attached; mMap is set only from the async
        // callback, so setUpMap always has a map.
        if (mapFragment != null && mapFragment instanceof AzimovSupportMapFragment) {
            AzimovSupportMapFragment map = (AzimovSupportMapFragment) mapFragment;
            map.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (getActivity() == null) // <-- a map ready after the screen was replaced is not set up
                        return;
                    mMap = googleMap;
                    if (mMap != null) {
                        onGoogleMapReady();
                    }
                }
            });
        }
    }

    public void onGoogleMapReady() {
        setUpMap();
    }

    /**
     * This is where most of your map set-up happens.
     */
    protected void setUpMap() {
        // request a transparent region for the map surface:
        final View mvLayout = getView();
        // A transparent region request on the root lets the map surface draw beneath the
        // fragment's views.
        if (mvLayout != null && mvLayout instanceof ViewGroup) {
            ((ViewGroup) mvLayout).requestTransparentRegion(mvLayout);
        }

        // gmaps setting configurations
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        if (CONFIG.satelliteMapView()) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
        }

        mMap.setMapType(mapType);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        float currentZoom = cameraPosition.zoom;

        // Limits are stored per region by appending the region serial to the key; without stored
        // values the map's own min and max apply, so nothing is clamped.
        float prefZoomMin = Prefs.getInstance().get(PREF_SAVED_ZOOM_MIN + getMapRegionSerial(), mMap.getMinZoomLevel());
        float prefZoomMax = Prefs.getInstance().get(PREF_SAVED_ZOOM_MAX + getMapRegionSerial(), mMap.getMaxZoomLevel());

        // reset the zoom and map centre if we exceed limits:
        if (currentZoom < prefZoomMin) {
            // get the default starting lat/lon for this region:
            final double prefLat = Prefs.getInstance().get(PREF_SAVED_LAT + getMapRegionSerial(), getDefaultMapCenterLatitude());
            final double prefLon = Prefs.getInstance().get(PREF_SAVED_LON + getMapRegionSerial(), getDefaultMapCenterLongitude());

            // Zooming out past the minimum returns to the saved or default centre, not just the
            // current target.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(prefLat, prefLon), prefZoomMin));
        } else if (currentZoom > prefZoomMax && prefZoomMin <= prefZoomMax) {
            // clamp to the max zoom only when the limits are consistent
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, prefZoomMax));
        } else if (isVisible() && getView() != null) {
            // With a bounding box, pins depend on the visible area, so every camera move reloads
            // them; otherwise only a change in whole zoom level does, e.g. 14.2 to 14.8 stays at
            // 14 and skips the reload.
            if (CONFIG.mapEnableBoundingBox()) {
                // reload the pins:
                refreshMap();
            } else {
                // prevent pin refresh when zoom has no change:
                if (mOldZoomLevel != (int) currentZoom) {
                    mOldZoomLevel = (int) currentZoom;
                    // reload the pins:
                    refreshMap();
                }
            }
        }
    }

    @Nullable
    protected MarkerObject getMarkerObject(@NonNull Marker marker) {
        // Snippets are read back as "TYPE-serial-icon"; only a three-part split yields an object,
        // so venue snippets end in "- " to keep an empty third part. A serial holding '-' gives
        // more parts and returns null.
        final String[] markerSnippet = marker.getSnippet().split("-");
        MarkerObject result = null;
        if (markerSnippet.length == 3) {
            result = new MarkerObject(markerSnippet[0], markerSnippet[1], markerSnippet[2]);
        }
        return result;
    }

    protected abstract void refreshMap();

    /*
    *	map marker object
    *
    * */
    public static class MarkerObject {

        public enum TYPE {VENUE, USER_PIN}

        TYPE markerType;
        long markerSerial;
        String markerIcon;

        MarkerObject(String markerType, String markerSerial) {
            // An unknown type name leaves markerType null, so render and onInfoWindowClick do
            // nothing for that marker.
            if (markerType.equals(TYPE.VENUE.name()))
                this.markerType = TYPE.VENUE;
            else if (markerType.equals(TYPE.USER_PIN.name()))
                this.markerType = TYPE.USER_PIN;
            // Serial is parsed as long; non-numeric text becomes 0.
            long tempSerial = 0;
            try {
                tempSerial = Long.parseLong(markerSerial);
            } catch (NumberFormatException e) {
                // keep serial 0 when the snippet holds no number
            }
            this.markerSerial = tempSerial;
        }

        MarkerObject(String markerType, String markerSerial, String markerIcon) {
            this(markerType, markerSerial);
            this.markerIcon = markerIcon;
        }
    }

    /*
    * info window adapter
    *
    *
    * */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mContents;

        CustomInfoWindowAdapter() {
            // One view is inflated and reused for every marker, so render must set every field
            // each time, including tvText visibility.
            mContents = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window, null, false);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default frame and asks for getInfoContents instead.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(Marker marker, View view) {
            final ImageView imvIcon = (ImageView) view.findViewById(R.id.marker_info_window_image);
            final TextView tvTitle = (TextView) view.findViewById(R.id.marker_info_window_title);
            final TextView tvText = (TextView) view.findViewById(R.id.marker_info_window_subtitle);

            final MarkerObject markerObject = getMarkerObject(marker);
            if (markerObject != null) {

                if (markerObject.markerType == MarkerObject.TYPE.VENUE) {
                    final Venue markerVenue = new Venue(markerObject.markerSerial);

                    /// ---------- Set marker image / placeholder color:
                    final String locIconUrl = markerVenue.picture_url();
                    if (!TextUtils.isEmpty(locIconUrl)) {
                        if (!FileCache.getInstance().fileExists(locIconUrl)) {

                            ImageUtil.PopulateImageView.with(imvIcon, locIconUrl)
                                    .placeholder(ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE))
                                    .onNewThreadListener(success -> {
                                        // Each downloaded image reopens the window once to show
                                        // it: the image is then cached, so that render starts no
                                        // download. A failed one does not, so it cannot loop.
                                        if (success) {
                                            marker.showInfoWindow();
                                        }
                                    }).run();
                        } else {
                            // grab the cached version:
                            ImageUtil.PopulateImageView.with(imvIcon, locIconUrl).run();
                        }
                    } else {
                        // no image url, use placeholder:
                        imvIcon.setImageDrawable(ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE));
                    }

                    /// ---------- Set marker text:
                    tvTitle.setText(marker.getTitle());

                    final int eventsCount = markerVenue.eventCount(true);

                    // The event count takes priority over the venue subtitle; with neither, the
                    // subtitle line is hidden.
                    if (eventsCount > 0) {
                        final String countStr = getResources().getQuantityString(R.plurals.x_events, eventsCount, eventsCount);
                        tvText.setVisibility(View.VISIBLE);
                        tvText.setText(countStr);
                    } else {

                        final String specificModuleMapSubtitle = markerVenue.subtitle();

                        if (!TextUtils.isEmpty(specificModuleMapSubtitle)) {
                            tvText.setVisibility(View.VISIBLE);
                            tvText.setText(specificModuleMapSubtitle);
                        } else {
                            tvText.setVisibility(View.GONE);
                        }
                    }
                } else if (markerObject.markerType == MarkerObject.TYPE.USER_PIN) {
                    imvIcon.setImageDrawable(ContextCompat.getDrawable(Controller.getContext(), R.drawable.app_icon));

                    /// ---------- Set marker text:
                    tvTitle.setText(marker.getTitle());
                    tvText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        MarkerObject markerObject = getMarkerObject(marker);

        if (markerObject != null) {
            if (markerObject.markerType == MarkerObject.TYPE.VENUE) {
                long venueSerial = markerObject.markerSerial;
                //open venue
                new Venue(venueSerial).openDetails();
            } else if (markerObject.markerType == MarkerObject.TYPE.USER_PIN) {
                // User pins open the share dialog with the serial parsed from the snippet.
                ShareMarkerUtil.showShareMarkerDialog(getActivity(), marker, markerObject.markerSerial, mMap);
            }
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    /**
     * Get module default location latitude
     */
    protected double getDefaultMapCenterLatitude() {
        return INFO.gpsLat();
    }

    /**
     * Get module default location longitude
     */
    protected double getDefaultMapCenterLongitude() {
        return INFO.gpsLong();
    }

    /**
     * Get Map Region serial
     */
    protected abstract long getMapRegionSerial();

    protected float getDefaultMapZoom() {
        // Default zoom level of 15 for subclasses that ask for it.
        return 15;
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            // The map and its markers go with the view: the next resume asks the map fragment
            // for its map again, and its first camera change places the pins anew.
            mMap.clear();
            mMap = null;
            clearMarkersCache();
            mOldZoomLevel = -1;
        }
        super.onDestroyView();
    }

    /**
     * Places the map pins on the map:
     */
    protected void populateMapPins(@Nullable final Cursor cursor) {
        if (cursor != null) {
            // cycle through the cursor and grab any
            // venue serials we want to grab from the DB
            new Thread(() -> {
                // List of venues we want to grab the serials for:
                List<Long> venues = new ArrayList<Long>();
                try {
                    while (cursor.moveToNext()) {
                        // Rows past mapMaxPins are still walked but not collected, so at most
                        // mapMaxPins serials reach the map.
                        if (cursor.getPosition() < CONFIG.mapMaxPins()) {
                            final long venueSerial = cursor.getLong(0);
                            venues.add(venueSerial);
                        }
                    }
                    // rewind the cursor:
                    cursor.moveToPosition(-1);
                } catch (Exception ex) {
                    // Any cursor error drops the whole batch, so the map keeps its current pins.
                    return;
                }
                // load the venues:
                if (getActivity() != null) // <-- ensure activity didn't close
                {
                    Util.runOnUiThread(() -> populateMapPins(venues));
                }
            }).start();
        }
    }

    protected void populateMapPins(final List<Long> venues) {
        if (venues != null) {
            // show activity indicator:
            showActivityIndicator();

            // Venue lookups run off the UI thread; every map change is posted back with
            // runOnUiThread.
            new Thread(() -> {
                // Add the markers:
                for (Long venueSerial : venues) {
                    if (venueSerial != null) {
                        final Venue venue = new Venue(venueSerial);
                        if (venue.exist()) {
                            addVenueToOverlay(venue);
                        }
                    }
                }
                // mMapMarkers is read and changed on the UI thread only, so the rest of this pass
                // is posted there, after the adds posted above.
                Util.runOnUiThread(() -> {
                    // removes markers that are no longer in the list:
                    ArrayList<Long> markersToDelete = new ArrayList<Long>();
                    for (int i = 0; i < mMapMarkers.size(); i++) {
                        long markerKey = mMapMarkers.keyAt(i);
                        // Keys come from LongSparseArray as long and autobox to Long, so contains
                        // compares against the Long serials in the list.
                        if (!venues.contains(markerKey)) {
                            markersToDelete.add(markerKey);
                        }
                    }
                    for (Long venueSerial : markersToDelete) {
                        removeMarker(venueSerial);
                    }
                    // An add whose pin image still downloads is not in mMapMarkers yet; then the
                    // request is dropped because the serial is reset to -1.
                    showMarkerInfoWindow();
                });
                // hide activity indicator:
                Util.runOnUiThread(this, () -> hideActivityIndicator());
            }).start();
        }
    }

    /**
     * Adds a venue to the map
     */
    protected void addVenueToOverlay(Venue venue) {
        Activity activity = getActivity();

        // Images load asynchronously and getResources needs an attached fragment, so work stops
        // once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) { // <-- protect against crashes due to Activity death
            LatLng venueLatLng = venue.latLng();
            String venueName = venue.name();
            if (venueLatLng != null && !TextUtils.isEmpty(venueName)) {
                // hold on to a final variable:
                final long venueSerial = venue.serial();

                /*
                setup the marker
                */
                String venuePinUrl = venue.pinPictureUrl();
                // A venue without its own pin falls back to its category's pin, then to
                // pin_default.
                if (TextUtils.isEmpty(venuePinUrl)) {
                    VenueCategory venueCategory = new VenueCategory(venue.venueCategoryRef());
                    venuePinUrl = venueCategory.pinPictureUrl();
                }

                if (!TextUtils.isEmpty(venuePinUrl)) {
                    ImageUtil.loadBitmapMapMarkerFromUrl(venuePinUrl, bitmap -> {
                        // A failed image download adds no marker for that venue.
                        if (bitmap != null) {
                            setMarker(venueLatLng, venueName, venueSerial, bitmap);
                        }
                    });
                } else {
                    // load default marker resource:
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_default);
                    setMarker(venueLatLng, venueName, venueSerial, bitmap);
                }
            }
        }
    }

    private void setMarker(LatLng venueLatLng, String venueName, long venueSerial, Bitmap mapMarkerIcon) {

        // Remove the old marker first unless the bounding box option is enabled
        if (!CONFIG.mapEnableBoundingBox()) {
            removeMarker(venueSerial);
        }

        prepareAndAddMarker(venueLatLng, venueName, venueSerial, mapMarkerIcon);
    }

    private void removeMarker(long markerSerial) {
        // Lookup and removal from the map and from mMapMarkers happen together on the UI thread
        // so the two stay consistent.
        Util.runOnUiThread(() -> {
            Marker marker = mMapMarkers.get(markerSerial);
            if (marker != null) {
                marker.remove();
                mMapMarkers.remove(markerSerial);
            }
        });
    }


    private void prepareAndAddMarker(LatLng position, String title, long markerSerial, Bitmap markerIcon) {
        MarkerOptions options = new MarkerOptions()
                .position(position)
                .title(title)
                .snippet(makeVenueMarkerSnippet(markerSerial));

        if (markerIcon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
        } else {
            options.icon(BitmapDescriptorFactory.defaultMarker());
        }

        Util.runOnUiThread(() -> addMarker(markerSerial, options));
    }

    private void addMarker(long markerSerial, MarkerOptions options) {
        Marker marker = mMapMarkers.get(markerSerial);

        // At most one marker per serial; options for a serial already on the map are ignored, as
        // are adds that arrive after the view and its map are gone.
        if (marker == null && mMap != null) {
            marker = mMap.addMarker(options);
            mMapMarkers.put(markerSerial, marker);
        }
    }

    private String makeVenueMarkerSnippet(long venueSerial) {
        // Trailing "- " keeps three parts after split("-"); with "VENUE-12" alone getMarkerObject
        // would return null and the info window would stay blank.
        return MarkerObject.TYPE.VENUE.name() + "-" + venueSerial + "- ";
    }

    protected void clearMarkersCache() {
        // Only the serial-to-marker table is cleared; markers already on the map stay.
        mMapMarkers.clear();
    }

    protected void setMarkerInfoWindowToOpen(long markerSerial) {
        // Pass -1 to cancel; the window opens after the next populateMapPins pass and the request
        // is then reset.
        mMarkerInfoWindowToOpenSerial = markerSerial;
    }

    private void showMarkerInfoWindow() {
        if (mMarkerInfoWindowToOpenSerial != -1) {
            //Open map info window
            final Marker currentMarker = mMapMarkers.get(mMarkerInfoWindowToOpenSerial);
            if (currentMarker != null) {
                Util.runOnUiThread(currentMarker::showInfoWindow);
            }
            mMarkerInfoWindowToOpenSerial = -1;
        }
    }
}
