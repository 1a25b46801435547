/*
 * Each accessor reads one setting through b, s or i and passes a default written here. Nothing is
 * cached, so every call asks Settings again and a changed value shows at once.
 * enableFavoriteSeparatorForType builds its key from the type argument, so each type has its own
 * switch.
 */
package com.pritelor.config;

import com.selbero.azimov.Settings;

/**
 * Feature switches and class names of the event, from the settings "CONFIG_*" (see Settings).
 */
public class CONFIG {

    /**
     * The prefix is added here, so b("multi_db_picker", false) reads CONFIG_multi_db_picker with
     * false as the default.
     */
    private static boolean b(String name, boolean def) {
        return Settings.getBoolean("CONFIG_" + name, def);
    }

    /**
     * Applies the same prefix to text settings.
     */
    private static String s(String name, String def) {
        return Settings.getString("CONFIG_" + name, def);
    }

    /**
     * Applies the same prefix to whole-number settings.
     */
    private static int i(String name, int def) {
        return Settings.getInt("CONFIG_" + name, def);
    }

    // side menu
    public static boolean showSideMenuSearch() { return b("show_side_menu_search", false); }
    public static boolean hasSideMenuAd() { return b("has_side_menu_ad", false); }
    public static boolean showSideMenuAnimation() { return b("show_side_menu_animation", false); }
    /**
     * The only side menu switch that defaults to on.
     */
    public static boolean showSideMenuPidIcon() { return b("show_side_menu_pid_icon", true); }

    // settings screen
    public static boolean settingsShowLogout() { return b("settings_show_logout", true); }
    /**
     * The opt-in rows default to shown; user-id tracking, push location and beacons below default
     * to hidden.
     */
    public static boolean settingsShowAttendeeOptin() { return b("settings_show_attendee_optin", true); }
    public static boolean settingsShowDirectMessageOptin() { return b("settings_show_direct_message_optin", true); }
    public static boolean settingsShowEmailOptin() { return b("settings_show_email_optin", true); }
    public static boolean settingsShowPushNotifOptin() { return b("settings_show_push_notif_optin", true); }
    public static boolean settingsShowAnalyticsOptin() { return b("settings_show_analytics_optin", true); }
    public static boolean settingsShowAnalyticsTrackUserId() { return b("settings_show_analytics_track_user_id", false); }
    public static boolean settingsShowPushLocation() { return b("settings_show_push_location", false); }
    public static boolean settingsShowIbeacon() { return b("settings_show_ibeacon", false); }

    // classes of the product (empty = built-in default)
    public static String classAttendeeSyncApi() { return s("class_attendee_sync_api", ""); }
    public static String classUrlAuthReplacer() { return s("class_url_auth_replacer", ""); }
    public static String classFavoriteSyncApi() { return s("class_favorite_sync_api", ""); }
    public static String classFeedbackSyncApi() { return s("class_feedback_sync_api", ""); }
    public static String registrationClass() { return s("registration_class", ""); }
    public static String favoriteSyncRegisterforsessionsClass() { return s("favorite_sync_registerforsessions_class", ""); }
    public static String eventAdapterClass() { return s("event_adapter_class", ""); }
    public static String eventDetailAdapterClass() { return s("event_detail_adapter_class", ""); }
    public static String favoritesEventsAdapterClass() { return s("favorites_events_adapter_class", ""); }

    // sharing
    public static boolean enableShareMySchedule() { return b("enable_share_my_schedule", false); }
    /** "facebook", "linkedin" or "none". */
    public static String shareMyScheduleSocialNetwork() { return s("share_my_schedule_social_network", "none"); }

    // event database
    public static boolean skipDownloadDbDialogOnWifi() { return b("skip_download_db_dialog_on_wifi", false); }
    /**
     * Counted in seconds, with a default of 300, which is five minutes.
     */
    public static int databaseCheckMinDelaySeconds() { return i("database_check_min_delay_seconds", 300); }
    /**
     * Read as an int and widened to long; the value is in minutes, with a default of 60.
     */
    public static long dbDownloadPromptIntervalMins() { return i("db_download_prompt_interval_mins", 60); }
    public static boolean multiDbPicker() { return b("multi_db_picker", false); }

    // login
    public static boolean enableLoginScanner() { return b("enable_login_scanner", false); }
    public static boolean loginScannerScanPassword() { return b("login_scanner_scan_password", false); }
    public static boolean showPasswordInputText() { return b("show_password_input_text", false); }
    public static boolean passwordRecoveryOpenExternal() { return b("password_recovery_open_external", false); }
    public static boolean signupOpenExternal() { return b("signup_open_external", false); }
    /**
     * Defaults to 3 attempts.
     */
    public static int apiMaxAttempts() { return i("api_max_attempts", 3); }

    // details, lists, maps
    public static Boolean enableReminders() { return b("enable_reminders", true); }
    public static boolean detailsTransparentActionBarEnabled() { return b("details_transparent_action_bar_enabled", false); }
    public static boolean detailsEnableBlurredBg() { return b("details_enable_blurred_bg", false); }
    public static boolean documentShowNoDoc() { return b("document_show_no_doc", false); }
    /**
     * Defaults to on, as do enableReminders, scheduleCalendarEnableAll and
     * userProfilePhotoEnabled; every other switch in this group defaults to off.
     */
    public static boolean webviewEnableViewport() { return b("webview_enable_viewport", true); }
    /** Empty = the WebView's own user agent. */
    public static String USERAGENT() { return s("useragent", ""); }
    /** @param type a DataObject type, e.g. "venue" */
    public static boolean enableFavoriteSeparatorForType(String type) { return b("enable_favorite_separator_" + type, false); }
    public static boolean scheduleCalendarEnableAll() { return b("schedule_calendar_enable_all", true); }
    public static boolean satelliteMapView() { return b("satellite_map_view", false); }
    public static boolean mapEnableBoundingBox() { return b("map_enable_bounding_box", false); }
    /**
     * A count of pins, with a default of 100.
     */
    public static int mapMaxPins() { return i("map_max_pins", 100); }
    public static boolean userProfilePhotoEnabled() { return b("user_profile_photo_enabled", true); }
    public static boolean userProfileBlurredBgEnabled() { return b("user_profile_blurred_bg_enabled", false); }
    /**
     * Boxed from the primitive that b returns, so this Boolean is never null; the same holds for
     * enableReminders.
     */
    public static Boolean psnShowAnonymousMessages() { return b("psn_show_anonymous_messages", false); }
}
