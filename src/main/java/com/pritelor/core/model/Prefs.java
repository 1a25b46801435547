/*
 * Keeps app-wide debug and feature flags in one SharedPrefs domain behind a lazily created
 * singleton. Getters read each value with a default when it is unset, and setters write straight
 * through. handleNav lets a navigation object carry a JSON map of preferences to apply, and only
 * the SHOW_COMING_SOON_PIDS key is acted on.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SharedPrefs;
import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

@Deprecated
public class Prefs {

    private static final String SHOW_COMING_SOON_PIDS = "SHOW_COMING_SOON_PIDS";
    private static final String DEBUG_DATETIME = "DEBUG_DATETIME";
    private static final String DEBUG_MODE = "DEBUG_MODE";
    private static final String DEBUG_SHOW_HIDDEN_FEEDBACK = "DEBUG_SHOW_HIDDEN_FEEDBACK";
    private static final String DEBUG_DISABLE_SSL_PINNING = "DEBUG_DISABLE_SSL_PINNING";
    private static final String LANGUAGE = "LANGUAGE";

    /**
     * Created on the first getInstance call, from the Controller's context.
     */
    private static Prefs sInstance = null;
    /**
     * Backing store for every key below, opened under the fixed "::master::" domain.
     */
    private final SharedPrefs mMaster;
    private boolean showHiddenFeedback;

    public static Prefs getInstance() {
        if (sInstance == null) {
            sInstance = new Prefs(Controller.getContext());
        }
        return sInstance;
    }

    /**
     * Returns true only for the path "/testing_show_all_pids". That path first has its prefs
     * replaced with {SHOW_COMING_SOON_PIDS: true}, which the loop below then applies. Any nav's
     * own prefs are applied whatever its path.
     */
    public boolean handleNav(@NonNull Nav nav) {
        boolean ret = false;

        if ("/testing_show_all_pids".equals(nav.getPath())) {
            try {
                JSONObject prefs = new JSONObject();
                prefs.put(SHOW_COMING_SOON_PIDS, true);
                nav.setPrefs(prefs);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }

            ret = true;
        }

        JSONObject prefs = nav.getPrefs();
        if (prefs != null) {
            Iterator<String> keys = prefs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys match case-insensitively, so "show_coming_soon_pids" upper-cases to the
                // constant, and unknown keys are ignored. optBoolean yields false for a value that
                // is neither a boolean nor a boolean string.
                switch (key.toUpperCase()) {
                    case SHOW_COMING_SOON_PIDS:
                        boolean enable = prefs.optBoolean(key);
                        setShowComingSoonPids(enable);
                        break;
                }
            }
        }

        return ret;
    }

    private Prefs(Context context) {
        mMaster = new SharedPrefs(context, masterDomainKey(), false);
    }

    private String masterDomainKey() {
        return "::master::";
    }

    @Nullable
    public Date getDebugDateTime() {
        // 0 is stored to mean "no override", so a debug time of the epoch itself cannot be kept.
        // The setter maps null to 0 to match.
        long timeStamp = mMaster.get(DEBUG_DATETIME, 0L);
        return timeStamp == 0 ? null : new Date(timeStamp);
    }

    public void setDebugDatetime(@Nullable Date debugDatetime) {
        mMaster.put(DEBUG_DATETIME, debugDatetime == null ? 0L : debugDatetime.getTime());
    }

    public boolean getDebugDisableSslPinning() {
        // When unset, the default follows the build type, so debug builds start with pinning
        // disabled and release builds with it enabled.
        return mMaster.get(DEBUG_DISABLE_SSL_PINNING, Util.isDebugBuild());
    }

    public void setDebugDisableSslPinning(boolean disableSslPinning) {
        mMaster.put(DEBUG_DISABLE_SSL_PINNING, disableSslPinning);
    }

    public boolean getDebugMode() {
        return mMaster.get(DEBUG_MODE, false);
    }

    public void setDebugMode(boolean debugMode) {
        mMaster.put(DEBUG_MODE, debugMode);
    }

    /**
     * True if either the stored flag is on or this is a debug build.
     */
    public boolean getDebugModeOrBuild() {
        return getDebugMode() || Util.isDebugBuild();
    }

    @Nullable
    public String getLanguage() {
        // Null when no language has been stored.
        return mMaster.get(LANGUAGE, null);
    }

    public void setLanguage(@Nullable String language) {
        mMaster.put(LANGUAGE, language);
    }

    public boolean getShowComingSoonPids() {
        return mMaster.get(SHOW_COMING_SOON_PIDS, false);
    }

    public void setShowComingSoonPids(boolean showComingSoonPids) {
        mMaster.put(SHOW_COMING_SOON_PIDS, showComingSoonPids);
    }

    public boolean getShowHiddenFeedback() {
        return mMaster.get(DEBUG_SHOW_HIDDEN_FEEDBACK, false);
    }

    public void setShowHiddenFeedback(boolean show) {
        mMaster.put(DEBUG_SHOW_HIDDEN_FEEDBACK, show);
    }
}
