package com.pritelor.beacon;

import com.selbero.azimov.model.PrefsGlobal;

/**
 * Beacon state shared by the beacon parsers, kept in the global preferences.
 */
public class BeaconHelper {

    private final PrefsGlobal mPrefs;

    /**
     * The preferences are kept as given. Null is not checked.
     */
    public BeaconHelper(PrefsGlobal prefs) {
        mPrefs = prefs;
    }
}
