package com.pritelor.config;

import com.selbero.azimov.Settings;

/**
 * Keys and names for outside services, from the settings "API_*" (see Settings).
 */
public class API {

    /** Hashtag of the Instagram gallery; empty = no gallery. */
    public static String instagramHashtag() {
        // The empty default means no gallery unless the setting is present.
        return Settings.getString("API_instagram_hashtag", "");
    }
}
