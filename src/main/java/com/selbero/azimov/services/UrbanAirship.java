package com.selbero.azimov.services;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Urban Airship push service; no SDK here, so only its settings are kept (see PushServiceAdapter).
 */
public class UrbanAirship extends PushServiceAdapter {

    public UrbanAirship() {
    }

    @Override
    public boolean isFeatureEnabled() {
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_push_enabled);
    }

    @Override
    public boolean isLocationFeatureEnabled() {
        return isFeatureEnabled() && Controller.getContext().getResources().getBoolean(R.bool.CONFIG_push_location_enabled);
    }
}
