/*
 * Answers whether the device has an active connected network, optionally of type wifi, and can
 * show the shared no-internet popup.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.alert.AlertUtil;

public class NetworkUtil {

    public static boolean isInternetConnected() {
        // Uses the application context, so it can be called without an Activity.
        NetworkInfo info = getActiveNetworkInfo(Controller.getContext());
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A wifi network that is not yet connected counts as false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Shows the "no internet" popup when offline. */
    public static boolean internetConnectedOrAlert() {
        boolean connected = isInternetConnected();
        if (!connected) {
            AlertUtil.getPopupAlert().text(R.string.error_no_internet).show();
        }
        // Returns the status so callers can write a check and the alert as one condition.
        return connected;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is unavailable; callers treat that as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
