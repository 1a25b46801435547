// Stand-in for Google Maps (play-services-maps): UiSettings keeps the flags it is given.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControlsEnabled = true;
    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }
}
