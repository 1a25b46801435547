package com.selbero.azimov.model.json;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favorites configuration of the event: the JSON setting "CONFIG_fav_config", read once per
 * event database.
 */
public class FavConfig {

    private static final String TAG = "com.selbero.azimov.model.json.FavConfig";

    private static FavConfig sInstance;

    private final JSONObject mJson;

    private FavConfig(JSONObject json) {
        mJson = json;
    }

    public static synchronized FavConfig getInstance() {
        if (sInstance == null) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject(Settings.getString("CONFIG_fav_config", "{}"));
            } catch (JSONException e) {
                Log.e(TAG, "CONFIG_fav_config", e);
            }
            sInstance = new FavConfig(json);
        }
        return sInstance;
    }

    public static synchronized void clearInstance() {
        sInstance = null;
    }

    public JSONObject getJson() {
        return mJson;
    }
}
