/*
 * Single static lookup of a device id, backed by Settings.Secure and a private SharedPrefs domain.
 */
package com.pritelor.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {

    private static final String PREFS_DOMAIN = "DeviceUtil";
    private static final String DEVICE_ID = "device_id";

    /**
     * A stable id of this install: the ANDROID_ID, or else a random UUID made once and kept.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored value.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPrefs prefs = new SharedPrefs(context, PREFS_DOMAIN, false);
        id = prefs.get(DEVICE_ID, null);
        // Synchronizing on the class keeps two first calls in this process from storing different
        // UUIDs; apply updates the in-memory value at once.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.put(DEVICE_ID, id);
        }
        return id;
    }
}
