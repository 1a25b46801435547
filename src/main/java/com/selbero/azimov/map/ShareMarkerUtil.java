/*
 * Shows a dialog titled with the marker's title that offers two items. The first sends the title
 * and a geo: URI of the marker's position through a share chooser. The second removes the marker
 * from the map and logs the given serial.
 */
package com.selbero.azimov.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Log;

import java.util.Locale;

/**
 * Dialog for a pin the user dropped on the map (snippet "USER_PIN-serial-icon"): share its
 * location or remove it.
 */
public final class ShareMarkerUtil {

    private static final String TAG = "com.selbero.azimov.map.ShareMarkerUtil";

    private ShareMarkerUtil() {
    }

    public static void showShareMarkerDialog(final Activity activity, final Marker marker, final long serial, final GoogleMap map) {
        // Returns silently when there is no marker or activity, or the activity is finishing,
        // because a dialog cannot be shown on a finishing window.
        if (activity == null || activity.isFinishing() || marker == null) {
            return;
        }
        final String[] items = {activity.getString(R.string.share_marker_share), activity.getString(R.string.share_marker_remove)};
        new AlertDialog.Builder(activity)
                .setTitle(marker.getTitle())
                .setItems(items, (dialog, which) -> {
                    // which is the tapped item's index in items: 0 is share and 1 is remove.
                    if (which == 0) {
                        shareLocation(activity, marker);
                    } else {
                        Log.d(TAG, "remove user pin " + serial);
                        marker.remove();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void shareLocation(Activity activity, Marker marker) {
        final LatLng position = marker.getPosition();
        final String title = marker.getTitle() == null ? "" : marker.getTitle();
        // Locale.US keeps a dot as the decimal separator, and %1$ and %2$ reuse the two arguments.
        // For example (52.1, 4.3) becomes "geo:52.100000,4.300000?q=52.100000,4.300000". A null
        // position gives no URI.
        final String geo = position == null ? "" : String.format(Locale.US, "geo:%1$.6f,%2$.6f?q=%1$.6f,%2$.6f", position.latitude, position.longitude);
        // trim drops the leading newline when the title is empty, or the trailing one when there
        // is no URI.
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, (title + "\n" + geo).trim());
        // If no app can take the chooser, the failure is only logged.
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_marker_share)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "shareLocation", e);
        }
    }
}
