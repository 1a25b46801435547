/*
 * Fills map marker info windows from one layout that is inflated once. The same view is refilled
 * from each marker's title and snippet on every request. The picture slot of that layout is hidden
 * once in the constructor.
 */
package com.selbero.azimov.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.selbero.azimov.R;

/**
 * Info window of a venue pin: the marker's title and, when set, its snippet as subtitle.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View mContents;

    public CustomInfoWindowAdapter(MapView mapView) {
        // Inflated with the map view as parent for its layout params but not attached, since the
        // map draws the returned view itself.
        mContents = LayoutInflater.from(mapView.getContext()).inflate(R.layout.marker_info_window, mapView, false);
        mContents.findViewById(R.id.marker_info_window_image).setVisibility(View.GONE);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the default frame around getInfoContents
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        ((TextView) mContents.findViewById(R.id.marker_info_window_title)).setText(marker.getTitle());
        final TextView subtitle = (TextView) mContents.findViewById(R.id.marker_info_window_subtitle);
        subtitle.setText(marker.getSnippet());
        // A marker with no snippet gets a window with only the title line.
        subtitle.setVisibility(TextUtils.isEmpty(marker.getSnippet()) ? View.GONE : View.VISIBLE);
        return mContents;
    }
}
