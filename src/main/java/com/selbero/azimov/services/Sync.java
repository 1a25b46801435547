/*
 * Stores per-event state in two SharedPreferences files per event id: "Sync_<pid>" for the
 * attendee session and opt-ins, and "SyncExt_<pid>" for external user data. The static getters
 * resolve the event through Model.getPid() unless a pid is passed in. getPreference and
 * getExtPreferences wrap these files in the Preference interface for string access.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;

/**
 * Per-event sync state: the attendee session (token, attendee id, opt-ins) and the external
 * user data (saved credentials, external token, permissions, photo urls).
 */
public class Sync {

    /**
     * Package-private, so the other service classes read and write the same entries.
     */
    static final String PREF_TOKEN = "token";
    static final String PREF_REFRESH = "refresh";
    static final String PREF_ATTENDEE_ID = "attendee_id";
    static final String PREF_ATTENDEE_LIST_OPT_OUT = "attendee_list_opt_out";
    static final String PREF_EXTERNAL_TOKEN_EXPIRE = "external_token_expire";

    public static SharedPreferences getSharedPrefs(String pid) {
        // Example: pid "42" opens "Sync_42", so each event keeps its own session; a null pid gives
        // "Sync_null".
        return Controller.getContext().getSharedPreferences("Sync_" + pid, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getExtSharedPrefs(String pid) {
        return Controller.getContext().getSharedPreferences("SyncExt_" + pid, Context.MODE_PRIVATE);
    }

    public static Preference getPreference() {
        // Each call makes a new wrapper over the prefs of the event that is current at that
        // moment; the wrapper does not follow a later event switch.
        return new SyncPreference(getSharedPrefs(Model.getPid()));
    }

    public static Preference getExtPreferences() {
        return new SyncPreference(getExtSharedPrefs(Model.getPid()));
    }

    public static String getToken(String pid) {
        // An empty string means no token; EbApiRequest relies on this to leave out the
        // Authorization header.
        return getSharedPrefs(pid).getString(PREF_TOKEN, "");
    }

    /**
     * Epoch milliseconds at which the external token expires, -1 if unknown.
     */
    public static long getExternalTokenExpire() {
        // Read from the external file, not from the session file.
        return getExtSharedPrefs(Model.getPid()).getLong(PREF_EXTERNAL_TOKEN_EXPIRE, -1);
    }

    public static void setHasAttendeeListOptOut(boolean optOut) {
        // apply writes asynchronously, unlike the commit used in SyncPreference.
        getSharedPrefs(Model.getPid()).edit().putBoolean(PREF_ATTENDEE_LIST_OPT_OUT, optOut).apply();
    }

    static boolean hasAttendeeListOptOut() {
        return getSharedPrefs(Model.getPid()).getBoolean(PREF_ATTENDEE_LIST_OPT_OUT, false);
    }

    private static class SyncPreference implements Preference {

        private final SharedPreferences mPrefs;

        SyncPreference(SharedPreferences prefs) {
            mPrefs = prefs;
        }

        @Override
        public boolean contains(String key) {
            return mPrefs.contains(key);
        }

        @Override
        public String get(String key, String defValue) {
            return mPrefs.getString(key, defValue);
        }

        @Override
        public void put(String key, String value) {
            // commit blocks until the value is written, so it is stored when put returns.
            mPrefs.edit().putString(key, value).commit();
        }

        @Override
        public void remove(String key) {
            mPrefs.edit().remove(key).commit();
        }

        @Override
        public SharedPreferences getSharedPrefs() {
            return mPrefs;
        }
    }
}
