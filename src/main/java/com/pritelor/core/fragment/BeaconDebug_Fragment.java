/*
 * Fills one TextView with four lines of beacon state each time the fragment resumes. The lines
 * show the beacon manager's feature and user flags, whether Bluetooth is on, and whether fine
 * location permission is granted. Nothing listens for changes, so the text is only as fresh as the
 * last resume.
 */
package com.pritelor.core.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.util.Util;

/**
 * Beacon diagnostics of the debug menu (/beacon_debug and /beacon_debug_status): the beacon
 * manager's state, read each time the screen is shown. The labels are fixed English strings like
 * those of Debug_Fragment.
 */
@SuppressLint("SetTextI18n")
public class BeaconDebug_Fragment extends AzimovFragmentImpl {

    private TextView mState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_plain must have a TextView as its root, or this cast fails; attachToRoot is
        // false, so the container only supplies layout params.
        mState = (TextView) inflater.inflate(R.layout.fragment_plain, container, false);
        return mState;
    }

    @Override
    public void onResume() {
        super.onResume();
        BeaconServiceManager beacons = Product.getInstance().getBeaconManager();
        // Example output, one item per line: Feature enabled: true, User enabled: false,
        // Bluetooth: off, Location permission: denied.
        mState.setText("Feature enabled: " + beacons.isFeatureEnabled()
                + "\nUser enabled: " + beacons.isUserEnabled()
                + "\nBluetooth: " + (Util.isBluetoothEnabled() ? "on" : "off")
                + "\nLocation permission: " + (new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION)
                .isPermissionEnabledByUser() ? "granted" : "denied"));
    }
}
