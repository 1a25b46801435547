package com.selbero.azimov.map;

import android.content.Context;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that tells its host when it has been attached, so the host can ask for the map.
 */
public class AzimovSupportMapFragment extends SupportMapFragment {

    public interface OnMapFragmentAttachedListener {
        void onMapFragmentAttached();
    }

    private OnMapFragmentAttachedListener mListener;

    /**
     * Must be set before the fragment attaches, or the host is never told.
     */
    public void setMapFragmentAttachedListener(OnMapFragmentAttachedListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        // super runs first so the map can be requested from the callback.
        super.onAttach(context);
        if (mListener != null) {
            mListener.onMapFragmentAttached();
        }
    }
}
