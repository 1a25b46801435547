package com.selbero.azimov.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture of a social message: its URL and size, stored as JSON ({"url":..,"width":..,"height":..}).
 */
public class Picture {

    private final String mUrl;
    private final int mWidth;
    private final int mHeight;

    public Picture(String url, int width, int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public Picture(JSONObject json) {
        // A missing url gives null. A missing or non-numeric width or height gives 0, and numeric
        // strings are accepted.
        this(json.optString("url", null), json.optInt("width"), json.optInt("height"));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", mUrl);
            json.put("width", mWidth);
            json.put("height", mHeight);
        } catch (JSONException e) {
            // keys are constant and values plain, put does not fail
        }
        return json;
    }
}
