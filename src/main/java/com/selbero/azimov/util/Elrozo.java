/*
 * Keeps one process-wide instance, which calls the analytics setup at most once, on the first
 * getInstance, and records whether it ran.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.text.TextUtils;

import com.elrozo.ElrozoSDK;
import com.selbero.azimov.R;

/**
 * Sets up the Elrozo analytics SDK once with the app's API key (R.string.elrozo_api_key).
 */
public class Elrozo {

    private static Elrozo sInstance;

    private final boolean mSetupComplete;

    /**
     * Being synchronized means concurrent first calls create only one instance, so setup is never
     * run twice.
     */
    public static synchronized Elrozo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Elrozo(context.getApplicationContext());
        }
        return sInstance;
    }

    private Elrozo(Context context) {
        String apiKey = context.getString(R.string.elrozo_api_key);
        // ElrozoSDK.setup ignores keys outside 3..50 characters.
        mSetupComplete = !TextUtils.isEmpty(apiKey) && apiKey.length() >= 3 && apiKey.length() <= 50;
        if (mSetupComplete) {
            ElrozoSDK.setup(apiKey, context);
        }
    }

    public boolean isSetupComplete() {
        return mSetupComplete;
    }
}
