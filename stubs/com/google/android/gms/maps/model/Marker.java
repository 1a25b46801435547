// Stand-in for Google Maps (play-services-maps): Marker. A marker belongs to the GoogleMap that
// added it; showing its info window asks the map's InfoWindowAdapter for the view.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: removal and info windows are handled by the owning map. */
    public interface Owner {
        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Owner mOwner;
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mOptions = options;
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOwner.onShowInfoWindow(this);
    }

    public void remove() {
        mInfoWindowShown = false;
        mOwner.onMarkerRemoved(this);
    }
}
