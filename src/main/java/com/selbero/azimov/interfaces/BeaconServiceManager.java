package com.selbero.azimov.interfaces;

import android.support.annotation.Nullable;

/**
 * Beacon (Bluetooth proximity) features.
 */
public interface BeaconServiceManager {

    /**
     * Told whether Bluetooth ended up enabled.
     */
    interface BluetoothEnableListener {
        void enabled(boolean enabled);
    }

    /** The event uses beacons. */
    boolean isFeatureEnabled();

    /** The user turned beacons on. */
    boolean isUserEnabled();

    /** A beacon service can run on this device. */
    boolean hasAvailableService();

    /**
     * The listener may be null when the caller does not need the outcome.
     */
    void setUserEnabled(boolean enabled, @Nullable BluetoothEnableListener listener);
}
