package com.pritelor.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SharedPrefs;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Beacon feature state: whether the event uses beacons (a config flag), whether the user turned
 * them on (kept in preferences) and whether the device has Bluetooth LE to scan with.
 */
public class BeaconServiceManager implements com.selbero.azimov.interfaces.BeaconServiceManager {

    private static final String TAG = BeaconServiceManager.class.getName();
    private static final String PREFS_DOMAIN = "::beacons::";
    private static final String USER_ENABLED = "BEACONS_USER_ENABLED";

    private final AnalyticsManager mAnalyticsManager;
    private final SharedPrefs mPrefs;
    private final boolean mFeatureEnabled;

    public BeaconServiceManager(AnalyticsManager analyticsManager) {
        Context context = Controller.getContext();
        mAnalyticsManager = analyticsManager;
        mPrefs = new SharedPrefs(context, PREFS_DOMAIN, false);
        // Read once, when the manager is built. A later change needs a new manager.
        mFeatureEnabled = context.getResources().getBoolean(R.bool.CONFIG_beacons_enabled);
    }

    @Override
    public boolean isFeatureEnabled() {
        return mFeatureEnabled;
    }

    @Override
    public boolean isUserEnabled() {
        // Off until the user turns beacons on.
        return mPrefs.get(USER_ENABLED, false);
    }

    @Override
    public boolean hasAvailableService() {
        // The config flag is checked first, so a build without beacons never queries the device.
        // getDefaultAdapter() is null on devices without Bluetooth.
        return mFeatureEnabled
                && Controller.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Enabling also switches Bluetooth on when it is off; the listener (may be null) gets whether
     * beacons are now on.
     */
    @Override
    public void setUserEnabled(boolean enabled, BluetoothEnableListener listener) {
        boolean on = false;
        if (enabled) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                try {
                    // enable() is skipped when Bluetooth is already on. When it is called, true
                    // means only that switching on has started, so the adapter may still be off
                    // when the listener runs. A SecurityException comes when the Bluetooth admin
                    // permission is missing.
                    on = adapter.isEnabled() || adapter.enable();
                } catch (SecurityException e) {
                    Log.w(TAG, "Bluetooth could not be enabled", e);
                }
            }
        }
        // The outcome is stored, not the request. A refused or failed enable saves false, and
        // disabling always saves false.
        mPrefs.put(USER_ENABLED, on);
        if (listener != null) {
            // Called synchronously on the caller's thread, before this method returns.
            listener.enabled(on);
        }
    }
}
