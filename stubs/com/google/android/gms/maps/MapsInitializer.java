// Stand-in for Google Maps (play-services-maps): MapsInitializer. Nothing to load for the stand-in.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private static boolean sInitialized;

    /**
     * Always SUCCESS here; the real call can return an error code.
     */
    public static synchronized int initialize(Context context) {
        sInitialized = true;
        return ConnectionResult.SUCCESS;
    }
}
