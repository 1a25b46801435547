/*
 * Looks up each user-facing text in Settings under SEMANTICS_ plus a key, with a default given in
 * the code. There are three paths. s returns a plain text. perTable tries a per-table text and
 * falls back to one shared text. pageTitleKeyword takes its default from a string resource
 * instead. Nothing is cached, so a changed setting shows on the next call.
 */
package com.pritelor.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;

/**
 * Texts shown to users, from the settings "SEMANTICS_*" (see Settings), with English defaults.
 */
public class SEMANTICS {

    /**
     * Only adds the prefix: s("login_title", "Log in") reads SEMANTICS_login_title, with Log in as
     * the default.
     */
    private static String s(String name, String def) {
        return Settings.getString("SEMANTICS_" + name, def);
    }

    /**
     * A text per object table ("event", "venue", "attendee"...), e.g. SEMANTICS_&lt;name&gt;_venue,
     * else the text for all tables.
     */
    private static String perTable(String name, String table, String def) {
        // Traced for detailTableActionCall("venue"): it tries
        // SEMANTICS_detail_table_action_call_venue, then SEMANTICS_detail_table_action_call, then
        // Call. The inner lookup is an argument, so it runs on every call even when the
        // table-specific text exists. A null table builds a key ending in _null.
        return s(name + "_" + table, s(name, def));
    }

    /**
     * Page title for a list keyword ("Index", "Events", "Attendee", "Venue"), e.g.
     * SEMANTICS_page_title_Venue, else the string resource.
     */
    public static String pageTitleKeyword(String keyword, int defResId) {
        // The resource string is read before the lookup on every call, so defResId must name an
        // existing string even when the setting is present, or getString throws
        // Resources.NotFoundException. For example, keyword Venue reads
        // SEMANTICS_page_title_Venue.
        return s("page_title_" + keyword, Controller.getContext().getString(defResId));
    }
    /**
     * Unlike pageTitleKeyword, the defaults from here on are fixed English and do not follow the
     * device language.
     */
    public static String settingsAttendeeSectionTitle() { return s("settings_attendee_section_title", "Attendees"); }
    public static String settingsAttendeeSectionSubtitle() { return s("settings_attendee_section_subtitle", "Choose how other attendees can find and contact you."); }
    /**
     * Each opt-in here has a subtitle and an opt-out text for the reverse action, such as
     * settingsAttendeeOptout; the direct message and e-mail texts below follow the same pattern.
     */
    public static String settingsAttendeeOptin() { return s("settings_attendee_optin", "Show me in the attendee list"); }
    public static String settingsAttendeeOptinSubtitle() { return s("settings_attendee_optin_subtitle", "Other attendees can see your profile."); }
    public static String settingsAttendeeOptout() { return s("settings_attendee_optout", "Hide me from the attendee list"); }
    public static String settingsDirectMessageOptin() { return s("settings_direct_message_optin", "Allow direct messages"); }
    public static String settingsDirectMessageOptinSubtitle() { return s("settings_direct_message_optin_subtitle", "Other attendees can send you messages in the app."); }
    public static String settingsDirectMessageOptout() { return s("settings_direct_message_optout", "Turn off direct messages"); }
    public static String settingsEmailOptin() { return s("settings_email_optin", "Allow e-mails"); }
    public static String settingsEmailOptinSubtitle() { return s("settings_email_optin_subtitle", "Other attendees can send you e-mails."); }
    public static String settingsEmailOptout() { return s("settings_email_optout", "Turn off e-mails"); }
    /**
     * The notification and user experience sections have only opt-in texts and their subtitles,
     * with no opt-out texts.
     */
    public static String settingsNotificationSectionTitle() { return s("settings_notification_section_title", "Notifications"); }
    public static String settingsNotificationSectionSubtitle() { return s("settings_notification_section_subtitle", "Choose which notifications you receive."); }
    public static String settingsPushOptin() { return s("settings_push_optin", "Push notifications"); }
    public static String settingsPushOptinSubtitle() { return s("settings_push_optin_subtitle", "Receive news and alerts about the event."); }
    public static String settingsPushLocation() { return s("settings_push_location", "Location-based notifications"); }
    public static String settingsPushLocationSubtitle() { return s("settings_push_location_subtitle", "Receive alerts based on where you are at the event."); }
    public static String settingsBeacons() { return s("settings_beacons", "Nearby beacons"); }
    public static String settingsBeaconsSubtitle() { return s("settings_beacons_subtitle", "Uses Bluetooth to show content near you."); }
    public static String settingsSectionUserExperience() { return s("settings_section_user_experience", "User experience"); }
    public static String settingsSectionUserExperienceSubtitle() { return s("settings_section_user_experience_subtitle", "Help us improve the app."); }
    public static String settingsAnalyticsOptin() { return s("settings_analytics_optin", "Share usage statistics"); }
    public static String settingsAnalyticsOptinSubtitle() { return s("settings_analytics_optin_subtitle", "Send anonymous data about how you use the app."); }
    /**
     * A separate key from the general analytics opt-in, so the user-id choice can be worded on its
     * own.
     */
    public static String settingsAnalyticsUserTrackingOptIn() { return s("settings_analytics_user_tracking_opt_in", "Include my attendee id"); }
    public static String settingsAnalyticsUserTrackingOptInSubtitle() { return s("settings_analytics_user_tracking_opt_in_subtitle", "Link usage statistics to your attendee account."); }
    public static String loginTitle() { return s("login_title", "Log in"); }
    public static String loginHintUsername() { return s("login_hint_username", "Username"); }
    public static String loginHintPassword() { return s("login_hint_password", "Password"); }
    public static String loginMethodScanner() { return s("login_method_scanner", "Scan your badge"); }
    /**
     * The two missing-field errors are separate from the generic failure text, so each empty field
     * can get its own message.
     */
    public static String loginErrorMandatoryUsername() { return s("login_error_mandatory_username", "Please enter your username."); }
    public static String loginErrorMandatoryPassword() { return s("login_error_mandatory_password", "Please enter your password."); }
    public static String loginErrorGenericMessage() { return s("login_error_generic_message", "Login failed. Please check your details and try again."); }
    public static String syncAccountHelp() { return s("sync_account_help", "Account help"); }
    public static String syncForgotPassword() { return s("sync_forgot_password", "Forgot your password?"); }
    public static String syncEmailSupport() { return s("sync_email_support", "E-mail support"); }
    public static String syncNewUserSignUp() { return s("sync_new_user_sign_up", "New user? Sign up"); }
    /**
     * The button text and the confirmation shown after a login link is sent are separate keys.
     */
    public static String accountHelpActionPasswordlessLoginButton() { return s("account_help_action_passwordless_login_button", "E-mail me a login link"); }
    public static String accountHelpActionPasswordlessLoginSent() { return s("account_help_action_passwordless_login_sent", "A login link was sent to your e-mail address."); }
    public static String myProfileLoginTitle() { return s("my_profile_login_title", "Log in to your profile"); }
    public static String myProfileLoginSubtitle() { return s("my_profile_login_subtitle", "Save your schedule and connect with other attendees."); }
    public static String myProfileLoggedInTitle() { return s("my_profile_logged_in_title", "My profile"); }
    public static String myProfileViewWebprofile() { return s("my_profile_view_webprofile", "View my profile"); }
    /**
     * Adding and editing a reminder use separate keys, so the two states can be worded
     * differently.
     */
    public static String detailEventReminderAdd() { return s("detail_event_reminder_add", "Add reminder"); }
    public static String detailEventReminderEdit() { return s("detail_event_reminder_edit", "Edit reminder"); }
    public static String flickrTitle() { return s("flickr_title", "Photos on Flickr"); }
    public static String sectionEditTags() { return s("section_edit_tags", "Edit"); }
    public static String sectionAddTagButton() { return s("section_add_tag_button", "Add tags"); }
    public static String sectionAddTagDescription() { return s("section_add_tag_description", "Add tags to your profile so attendees with the same interests can find you."); }
    /**
     * The two status labels are separate keys from the two confirmation messages shown at a stop
     * and at the end of the tour.
     */
    public static String audioTourStatusInProgress() { return s("audio_tour_status_in_progress", "In progress"); }
    public static String audioTourStatusCompleted() { return s("audio_tour_status_completed", "Completed"); }
    public static String audioTourStopActionPlayAudio() { return s("audio_tour_stop_action_play_audio", "Play audio"); }
    public static String audioTourEndConfirmationMessage() { return s("audio_tour_end_confirmation_message", "You have completed the tour!"); }
    public static String audioTourNextStopConfirmationMessage() { return s("audio_tour_next_stop_confirmation_message", "Go on to the next stop of the tour."); }

    /**
     * From here each action text goes through perTable, so the table argument picks a per-table
     * key first; detailTableActionViewFacebook("attendee") tries
     * SEMANTICS_detail_table_action_view_facebook_attendee.
     */
    public static String detailTableActionViewFacebook(String table) { return perTable("detail_table_action_view_facebook", table, "View on Facebook"); }
    public static String detailTableActionViewTwitter(String table) { return perTable("detail_table_action_view_twitter", table, "View on Twitter"); }
    public static String detailTableActionViewLinkedin(String table) { return perTable("detail_table_action_view_linkedin", table, "View on LinkedIn"); }
    public static String detailTableActionExchangeEmail(String table) { return perTable("detail_table_action_exchange_email", table, "Send an e-mail"); }
    public static String detailTableActionCall(String table) { return perTable("detail_table_action_call", table, "Call"); }
    public static String detailTableActionVisitWebsite(String table) { return perTable("detail_table_action_visit_website", table, "Visit website"); }
    public static String detailTableActionPlayMusic(String table) { return perTable("detail_table_action_play_music", table, "Play music"); }
    public static String detailTableActionGooglePlay(String table) { return perTable("detail_table_action_google_play", table, "Get it on Google Play"); }
    /**
     * With neither key set, this returns Watch video for any table.
     */
    public static String detailTableActionWatchVideo(String table) { return perTable("detail_table_action_watch_video", table, "Watch video"); }
}
