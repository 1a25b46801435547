// Stand-in for Google Maps (play-services-maps): MapView. An empty frame; the GoogleMap exists once
// onCreate has been called and is handed to OnMapReadyCallbacks on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stays an empty frame, unlike the Google Maps MapView, which draws the map inside itself.
 */
public class MapView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;
    private boolean mResumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes callbacks from any thread, unlike Google Maps, which throws IllegalStateException when
     * getMapAsync is called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            deliver(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        mResumed = false;
        mPending.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null && outState != null) {
            outState.putDouble("MapView.lat", mMap.getCameraPosition().target.latitude);
            outState.putDouble("MapView.lng", mMap.getCameraPosition().target.longitude);
            outState.putFloat("MapView.zoom", mMap.getCameraPosition().zoom);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mHandler.post(() -> callback.onMapReady(map));
    }
}
