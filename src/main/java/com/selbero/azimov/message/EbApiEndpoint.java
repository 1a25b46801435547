/*
 * Each constant holds a path template, and getUrl joins it to the base URL read from string
 * resources. A slash is inserted only when the base lacks one, and the event id replaces {pid}.
 */
package com.selbero.azimov.message;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Endpoints of the event server; paths are relative to the base URL setting and {pid} is the current event.
 */
public enum EbApiEndpoint {
    database("api/v2/{pid}/database"),
    legacy_database_status("api/v1/{pid}/database/status"),
    attendee_login("api/v2/{pid}/attendee/login"),
    attendee_passwordless("api/v2/{pid}/attendee/passwordless"),
    attendee_logout("api/v2/{pid}/attendee/logout"),
    attendee_profile("api/v2/{pid}/attendee/profile"),
    attendee_optin("api/v2/{pid}/attendee/optin"),
    attendee_photo("api/v2/{pid}/attendee/photo"),
    attendee_photo_remove("api/v2/{pid}/attendee/photo/remove"),
    attendee_badge("api/v2/{pid}/attendee/badge"),
    attendee_database("api/v2/{pid}/attendee/database"),
    attendee_tags("api/v2/{pid}/attendee/tags"),
    magic_link("api/v2/{pid}/attendee/magic_link"),
    live_authenticate("api/v2/{pid}/bot/authenticate"),
    conversational_bot("api/v2/{pid}/bot/query");

    private final String mPath;

    EbApiEndpoint(String path) {
        mPath = path;
    }

    public static String getBaseUrl() {
        // Needs Controller's context to be available when called.
        return Controller.getContext().getString(R.string.eb_api_base_url);
    }

    public String getUrl(String pid) {
        String base = getBaseUrl();
        // With base "B" or "B/" and pid "42", database gives "B/api/v2/42/database". A null pid
        // leaves an empty segment: "B/api/v2//database".
        return (base.endsWith("/") ? base : base + "/") + mPath.replace("{pid}", pid == null ? "" : pid);
    }
}
