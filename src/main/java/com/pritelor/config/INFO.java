package com.pritelor.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

/**
 * Facts about the event, from the settings "INFO_*" (see Settings).
 */
public class INFO {

    public static String eventName() {
        // Falls back to the app name resource when INFO_event_name is absent. Needs Controller's
        // context to be set.
        return Settings.getString("INFO_event_name", Controller.getContext().getString(R.string.app_name));
    }

    /** Latitude of the venue, the default map centre. */
    public static double gpsLat() {
        // Each coordinate falls back on its own. A setting with only one of the two mixes the
        // configured value with a default.
        return Settings.getDouble("INFO_gps_lat", 34.0403);
    }

    public static double gpsLong() {
        return Settings.getDouble("INFO_gps_long", -118.2696);
    }
}
