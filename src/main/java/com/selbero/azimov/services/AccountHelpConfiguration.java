/*
 * Each method reads its settings through Settings on every call, so nothing is cached and a
 * changed setting shows on the next call. An action counts as enabled when its text setting is not
 * empty; password recovery also needs its own flag, and passwordless login rests on its flag
 * alone.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;

/**
 * Which account help actions the login dialog offers, from the event's settings (Settings: values put
 * by Product.injectPidValuesIntoPrefsCache, then the event database's settings table, then the app's
 * resources).
 */
public class AccountHelpConfiguration {

    public boolean isPasswordRecoveryEnabled() {
        // Needs both the flag, parsed with Boolean.parseBoolean so only "true" in any case passes,
        // and a non-empty recovery URL for the current pid.
        return Boolean.parseBoolean(Settings.getString("CONFIG_password_recovery_enabled", "false"))
                && !TextUtils.isEmpty(getPasswordRecoveryUrl(Model.getPid()));
    }

    public String getPasswordRecoveryUrl(String pid) {
        // The forgot-password URL of favorite sync wins over CONFIG_password_recovery_url. Each
        // "{pid}" is replaced, so "reset/{pid}" with pid "42" becomes "reset/42", and a null pid
        // removes the placeholder.
        String url = Settings.getString("CONFIG_favorite_sync_forgot_password", null);
        if (TextUtils.isEmpty(url)) {
            url = Settings.getString("CONFIG_password_recovery_url", "");
        }
        return url.replace("{pid}", pid == null ? "" : pid);
    }

    public boolean isSupportEmailEnabled() {
        return !TextUtils.isEmpty(getSupportEmailAddress());
    }

    public String getSupportEmailAddress() {
        return Settings.getString("CONFIG_support_email", "");
    }

    public boolean isSignupUrlEnabled() {
        return !TextUtils.isEmpty(getSignupUrl());
    }

    public String getSignupUrl() {
        return Settings.getString("CONFIG_signup_url", "");
    }

    public boolean isPasswordlessLoginEnabled() {
        return Settings.getBoolean("CONFIG_passwordless_login_enabled", false);
    }
}
