/*
 * Answers whether the current attendee may use direct messages and e-mail, and whether they opted
 * in to them, and sends opt-in changes to the event server. Permission checks go to Restrictions.
 * The opt-in flags are read from the per-event Sync prefs of the event given by Model.getPid(). A
 * change is posted to the attendee_optin endpoint and is written into those same prefs only after
 * the server reports success.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Direct message and e-mail opt-ins of the current attendee.
 */
public class AttendeeMessagingApi {

    /**
     * Keys under which the last successful opt-in answers are stored; both read as false until a
     * change has succeeded.
     */
    private static final String PREF_DIRECT_MESSAGES = "direct_messages_allowed";
    private static final String PREF_EMAILS = "emails_allowed";
    private static final AttendeeMessagingApi sInstance = new AttendeeMessagingApi();

    public static AttendeeMessagingApi getInstance() {
        return sInstance;
    }

    public static boolean hasCurrentAttendeeDirectMessagePermission(Context context) {
        return Restrictions.getInstance().isAllowed(Restrictions.Permission.direct_message);
    }

    public static boolean hasCurrentAttendeeEmailPermission(Context context) {
        return Restrictions.getInstance().isAllowed(Restrictions.Permission.email);
    }

    public static boolean hasCurrentAttendeeAllowedDirectMessages() {
        return Sync.getSharedPrefs(Model.getPid()).getBoolean(PREF_DIRECT_MESSAGES, false);
    }

    public static boolean hasCurrentAttendeeAllowedEmailMessages(Context context) {
        return Sync.getSharedPrefs(Model.getPid()).getBoolean(PREF_EMAILS, false);
    }

    public void optInOutDirectMessages(boolean optIn, OnFinishListener listener) {
        sendOptIn("direct_messages", PREF_DIRECT_MESSAGES, optIn, listener);
    }

    public void optInOutEmails(boolean optIn, OnFinishListener listener) {
        sendOptIn("emails", PREF_EMAILS, optIn, listener);
    }

    /**
     * Example: optInOutEmails(true, l) posts {"emails": true}; on success PREF_EMAILS becomes true
     * and then l.onFinish(true) runs, while on failure the pref keeps its old value and l gets
     * false.
     */
    private void sendOptIn(String field, final String pref, final boolean optIn, final OnFinishListener listener) {
        Map<String, Object> values = new HashMap<>();
        values.put(field, optIn);
        EbApiRequest.with(EbApiEndpoint.attendee_optin).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    if (success) {
                        // commit writes synchronously, so the pref already holds the new value
                        // when the listener runs.
                        Sync.getSharedPrefs(Model.getPid()).edit().putBoolean(pref, optIn).commit();
                    }
                    // The listener may be null when the caller needs no answer.
                    if (listener != null) {
                        listener.onFinish(success);
                    }
                }).startRequest();
    }
}
