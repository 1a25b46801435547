package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.otto.PushStatusChanged;

import java.util.UUID;

/**
 * Push notification settings of the device. Delivery is an outside service; the state it is
 * given (opt-in, location, device id, event tag) is kept in prefs shared by every instance.
 */
public abstract class PushServiceAdapter {

    private static final String PREFS = "push_service";
    private static final String PREF_DEVICE_ID = "device_push_id";
    private static final String PREF_PUSH_ENABLED = "push_enabled";
    private static final String PREF_LOCATION_ENABLED = "location_enabled";
    private static final String PREF_PID = "pid";

    private static PushServiceAdapter sInstance;

    /**
     * The first call fixes the instance, so later calls get whatever the Product gave then.
     */
    public static synchronized PushServiceAdapter getInstance() {
        if (sInstance == null) {
            sInstance = Product.getInstance().getPushService();
        }
        return sInstance;
    }

    protected SharedPreferences getPrefs() {
        // Unlike Sync, this file is not per event. It is shared by all events and instances.
        return Controller.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Registers the device: gives it a push id once and tags it with the current event.
     */
    public void init(Context context) {
        // The contains check means the id is made only once and survives later init calls.
        if (!getPrefs().contains(PREF_DEVICE_ID)) {
            getPrefs().edit().putString(PREF_DEVICE_ID, UUID.randomUUID().toString()).apply();
        }
        updatePid();
    }

    public abstract boolean isFeatureEnabled();

    public abstract boolean isLocationFeatureEnabled();

    public boolean isPushEnabled() {
        // Defaults to true, so push is on until the user opts out. It also requires the feature to
        // be enabled.
        return isFeatureEnabled() && getPrefs().getBoolean(PREF_PUSH_ENABLED, true);
    }

    public void optInPushNotifications(boolean optIn) {
        getPrefs().edit().putBoolean(PREF_PUSH_ENABLED, optIn).apply();
        // The pref is already updated in memory when listeners react on the UI thread.
        AttendeeApi.postOnUiThread(new PushStatusChanged());
    }

    public String getDevicePushId() {
        // Returns "" until init has run.
        return getPrefs().getString(PREF_DEVICE_ID, "");
    }

    public boolean isLocationUserEnabled() {
        // Location defaults to off until enableLocation is called.
        return getPrefs().getBoolean(PREF_LOCATION_ENABLED, false);
    }

    public void enableLocation() {
        getPrefs().edit().putBoolean(PREF_LOCATION_ENABLED, true).apply();
    }

    public void disableLocation() {
        getPrefs().edit().putBoolean(PREF_LOCATION_ENABLED, false).apply();
    }

    /**
     * Tags the device with the event now open, so pushes of that event reach it.
     */
    public void updatePid() {
        // Overwrites the previous value, so the device carries one event tag at a time.
        getPrefs().edit().putString(PREF_PID, Model.getPid()).apply();
    }
}
