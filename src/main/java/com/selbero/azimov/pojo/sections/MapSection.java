package com.selbero.azimov.pojo.sections;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.CustomInfoWindowAdapter;
import com.selbero.azimov.controllers.DetailMapController;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.fragments.DetailMapFragment;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section that shows a map of the venue of the data object passed in the constructor.
 * The section gets information from a DetailMapController to set up markers and overlays around the venue.
 */
public class MapSection extends DetailsSectionImpl implements LifeCycleObserver {

    private MapView mMapView;

    private final Map<Long, Marker> mMarkerMap = new HashMap<>();

    private DetailMapFragment mBigMap;

    private JSONObject mOptions;

    private DetailMapController mDetailMapController;

    private Venue mVenue;

    private TextView mNoMap;

    /**
     * Volatile because the sibling check writes this on a worker thread while getStatus reads it
     * on the UI thread. It starts out true, so the map shows until a mismatch is found.
     */
    private volatile boolean mSameVenueForAllSiblings = true;

    /**
     * Refreshes the map and places pins when the controller has data ready
     */
    private OnMapDataReadyListener mapReadyListener = new OnMapDataReadyListener() {
        @Override
        public void onDataReady() {
            refreshMap();
        }

        @Override
        public void onPinReady(final MarkerOptions markerOptions, final long id) {
            // Markers may arrive from a background thread, so the map is touched only on the UI
            // thread. A second pin for the same id replaces the first: the old marker is removed
            // after the new one is stored, so each id keeps exactly one marker on the map.
            Util.runOnUiThread(() -> mMapView.getMapAsync(googleMap -> {
                Marker marker = googleMap.addMarker(markerOptions);
                Marker oldMarker = mMarkerMap.put(id, marker);

                if (oldMarker != null) {
                    oldMarker.remove();
                }
            }));
        }
    };

    /**
     * Constructor
     * @param cursor a cursor with content
     * @param view a details view
     * @param object a detail object to be displayed in the section
     */
    public MapSection(Cursor cursor, DetailsView view, DataObject object) {
        super(cursor, view, object);

        mVenue = DataObjectUtil.getVenueFromObject(object);

        // Column 4 holds optional JSON options. If it is empty or not valid JSON, mOptions stays
        // null and the controller's zoom level is used.
        String options = cursor.getString(4);

        if (!TextUtils.isEmpty(options)) {
            try {
                mOptions = new JSONObject(options);
            } catch (JSONException e) {
                // nop
            }
        }
    }

    /**
     * Initializes the section
     */
    private void initSection() {
        mNoMap = new TextView(getContext());
        mNoMap.setText("No map");

        if (isType(DetailsType.EVENT)) {
            Event event = (Event) mDataObject;
            Activity activity = getActivity();

            // we need to pull sibling events to hide the map if the events don't share that
            // map
            final SqlCursorLoader loader = activity == null ? null : event.selfAndSiblingsCursorLoader(activity);

            // run loading in a background thread
            ThreadManager.getInstance().run(() -> {
                if (loader != null) {
                    Cursor siblingEventsCursor = loader.loadInBackground();

                    long venueSerial = 0L;
                    long siblingVenueSerial;

                    // The loop stops at the first venue that differs, and the flag is never set
                    // back to true, so a single mismatch hides the map for good.
                    while (siblingEventsCursor.moveToNext() && mSameVenueForAllSiblings) {
                        siblingVenueSerial = siblingEventsCursor.getLong(Event.getProjectionEvents().index("venue.serial"));

                        // A serial of 0 counts as "no venue seen yet", so rows whose serial is 0
                        // are skipped as the reference value rather than compared.
                        if (venueSerial == 0L) {
                            venueSerial = siblingVenueSerial;
                        } else if (venueSerial != siblingVenueSerial) {
                            mSameVenueForAllSiblings = false;
                        }
                    }

                    siblingEventsCursor.close();

                    // update view visibility based on status
                    Util.runOnUiThread(() -> toggleVisibilityFromStatus());
                }
            });
        }
    }

    /**
     * Gets the status of the section
     * @return the sectional status
     */
    @Override
    public DetailsSection.Status getStatus() {
        DetailsSection.Status status;
        // A venue that exists but has no coordinates is treated the same as having no venue at
        // all: the section is not attached.
        if ((mVenue != null) && mVenue.exist() && (mVenue.latLng() != null)) {
            status = DetailsSection.Status.VISIBLE;

            // hide the map of an event if its sibling events don't share the same venue
            if (isType(DetailsType.EVENT) && !mSameVenueForAllSiblings) {
                status = DetailsSection.Status.HIDDEN;
            }
        } else {
            status = DetailsSection.Status.NOT_ATTACHED;
        }

        return status;
    }

    /**
     * Initializes the detail section view
     * @param parentView the parent view of the section view
     * @return a created view
     */
    @Override
    protected View initView(ViewGroup parentView) {
        // This runs first so mNoMap exists before any path below can return it as the error view.
        initSection();
        View view;
        final Activity activity = getActivity();
        if (activity == null) {
            view = new View(mContext);
        } else if (playStoreNotAvailable()) {
            view = createMapErrorView();
        } else {
            view = createMapView(activity, parentView);

            setupMapView();

            mDetailMapController = new DetailMapController(mVenue, mapReadyListener);
            mDetailMapController.initMaps(activity);

            if ((mDataObject instanceof Event) || (mDataObject instanceof Index)) {
                LinearLayout rowItem = new LinearLayout(getContext());
                rowItem.setOrientation(LinearLayout.VERTICAL);

                LayoutInflater inflater = LayoutInflater.from(activity);
                LinearLayout linearView = (LinearLayout) inflater.inflate(R.layout.details_venue_row, rowItem, false);

                FavoriteView favoriteView = (FavoriteView) linearView.findViewById(R.id.venue_favorite);
                favoriteView.initFavoriteViewWith(mVenue, "", activity, CONFIG.enableFavoriteSeparatorForType("venue"));

                // Index details open the venue through a Nav, while other detail types post the
                // venue itself.
                View rowView = ViewUtil.MakeRowItem.with(getContext(), mVenue.name()).setSubtitle(mVenue.subtitle()).setOnClickListener(v -> {
                    if (mDataObject instanceof Index) {
                        ReplaceInfoUtil.post(new Nav(mVenue));
                    } else {
                        ReplaceInfoUtil.post(mVenue);
                    }
                }).getView();

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                rowView.setLayoutParams(params);
                linearView.addView(rowView);
                rowItem.addView(linearView);

                // The venue row is always shown, but the map is added under it only when the venue
                // has coordinates.
                if (mVenue.latLng() != null) {
                    rowItem.addView(view);
                }

                view = rowItem;
            }
        }
        return view;
    }

    private View createMapErrorView() {
        return mNoMap;
    }

    private void setupMapView() {
        mMapView.getMapAsync(googleMap -> {

            // disable zoom controls and gestures so the map stays static
            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setAllGesturesEnabled(false);
            // The click listener is built once per map and opens the full internal map for this
            // venue. The map stays static because gestures and zoom controls are turned off above.
            googleMap.setOnMapClickListener(createMapClickListener());
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(mMapView));
        });
    }

    private GoogleMap.OnMapClickListener createMapClickListener() {
        return latLng -> {
            // clicking the map opens the internal map detail for the venue
            Nav nav = new Nav("/internal_map_detail");
            nav.setSerial("" + mVenue.serial());
            ReplaceInfoUtil.post(nav, true);
        };
    }

    /**
     * Creates a view for a map
     * @param activity the hosting activity
     * @param parentView the parent view of the created view
     * @return a created view
     */
    protected View createMapView(Activity activity, ViewGroup parentView) {
        ViewGroup mapView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.details_map, parentView, false);
        View view = mapView;

        // On API levels below Jelly Bean, a transparent frame the height of the map is laid over
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            FrameLayout layout = new FrameLayout(Controller.getContext());
            layout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            mapView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.details_map_height)));
        }

        mMapView = (MapView) mapView.findViewById(R.id.map_view);

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);

        // Without OpenGL ES 2 or a working Play services install, the "No map" view is returned.
        // mMapView is still assigned in that case but is never created or resumed.
        if (!Util.isOpenGlV2Ready(mContext) || (status != ConnectionResult.SUCCESS)) {
            view = mNoMap;
        } else {
            MapsInitializer.initialize(activity);
            // The MapView is created with no saved state and resumed at once, since it lives
            // inside a section rather than a fragment that would forward those calls.
            mMapView.onCreate(null);
            mMapView.onResume();

            mMapView.getMapAsync(googleMap -> {
                googleMap.setOnInfoWindowClickListener(marker -> {
                    // The key of the entry whose marker matches is the venue id. Opening is posted
                    // so navigation happens after the click handler has returned.
                    for (Map.Entry<Long, Marker> venueEntry : mMarkerMap.entrySet()) {
                        if (marker.equals(venueEntry.getValue())) {
                            final Venue venue = new Venue(venueEntry.getKey().longValue());

                            // open the venue on the next loop of the view
                            mMapView.post(() -> ReplaceInfoUtil.post(venue));
                        }
                    }
                });
            });
        }
        return view;
    }

    /**
     * Refreshes a map
     */
    public void refreshMap() {
        if (mMapView != null) {
            // There is no camera move until the controller has a position.
            final LatLng mapPosition = mDetailMapController.getMapPosition();

            if (mapPosition != null) {
                mMapView.getMapAsync(googleMap -> {
                    float zoom = mDetailMapController.getZoomLevel();

                    // update zoom if in options
                    if (mOptions != null) {
                        // Zoom is taken from "android_map_zoom_level" first, then
                        // "map_zoom_level", then the controller's value. optInt truncates, so a
                        // zoom of 15.7 from the controller becomes 15 whenever options are
                        // present.
                        zoom = mOptions.optInt("android_map_zoom_level", mOptions.optInt("map_zoom_level", (int) zoom));
                    }

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, zoom));

                    mDetailMapController.setOverlay(googleMap);
                });
            }
        }
    }

    /**
     * Checks if play store is not available
     */
    private boolean playStoreNotAvailable() {
        // If the Play Store check fails, the "No map" view is shown before any map is inflated.
        return !Util.isGooglePlayStoreAvailable(getContext());
    }

    /**
     * The Map Section does nothing on create
     * @param savedState a stored state
     */
    @Override
    public void onCreate(Bundle savedState) {
        // nothing to do here
    }

    /**
     * The Map Section does nothing on restore
     * @param savedState a stored state
     */
    @Override
    public void onRestore(Bundle savedState) { }


    /**
     * Saves the map state into a bundle
     * @param stateToSave a bundle to save the map state into
     */
    @Override
    public void onSave(Bundle stateToSave) {
        // Every lifecycle forward checks for a null mMapView, because no map view is created when
        // there is no activity or no Play Store.
        if (mMapView != null) {
            mMapView.onSaveInstanceState(stateToSave);
        }
    }

    /**
     * The Map Section does nothing on stop
     */
    @Override
    public void onStop() { }

    /**
     * The Map Section does nothing on start
     */
    @Override
    public void onStart() { }

    /**
     * The Map Section does nothing on restart
     */
    @Override
    public void onRestart() { }

    /**
     * Forwards resume to the map
     */
    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * Forwards pause to the map
     */
    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * Forwards destroy to the map
     */
    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Back press is not handled by the map
     * @return false
     */
    @Override
    public boolean onBackPress() {
        return false;
    }
}
