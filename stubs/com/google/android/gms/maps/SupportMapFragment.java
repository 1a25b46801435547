// Stand-in for Google Maps (play-services-maps): SupportMapFragment. Its view is an empty frame; the
// GoogleMap is handed to OnMapReadyCallbacks on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
        return view;
    }

    /**
     * Takes callbacks from any thread, unlike Google Maps, which throws IllegalStateException off
     * the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mHandler.post(() -> callback.onMapReady(map));
    }
}
