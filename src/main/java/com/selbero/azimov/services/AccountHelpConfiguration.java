package com.selbero.azimov.services;

import android.content.res.Resources;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsCache;

/**
 * Which account help actions the login dialog offers. The event's values (PrefsCache, put by
 * Product.injectPidValuesIntoPrefsCache) win over the app settings.
 */
public class AccountHelpConfiguration {

    private final Resources mResources = Controller.getContext().getResources();

    public boolean isPasswordRecoveryEnabled() {
        Object cached = PrefsCache.getInstance().get(Settings.getStringCacheId("CONFIG_password_recovery_enabled", "false"));
        boolean enabled = cached != null ? Boolean.parseBoolean(cached.toString()) : mResources.getBoolean(R.bool.CONFIG_password_recovery_enabled);
        return enabled && !TextUtils.isEmpty(getPasswordRecoveryUrl(Model.getPid()));
    }

    public String getPasswordRecoveryUrl(String pid) {
        Object cached = PrefsCache.getInstance().get(Settings.getStringCacheId("CONFIG_favorite_sync_forgot_password", null));
        String url = cached != null ? cached.toString() : mResources.getString(R.string.CONFIG_password_recovery_url);
        return url.replace("{pid}", pid == null ? "" : pid);
    }

    public boolean isSupportEmailEnabled() {
        return !TextUtils.isEmpty(getSupportEmailAddress());
    }

    public String getSupportEmailAddress() {
        return mResources.getString(R.string.CONFIG_support_email);
    }

    public boolean isSignupUrlEnabled() {
        return !TextUtils.isEmpty(getSignupUrl());
    }

    public String getSignupUrl() {
        return mResources.getString(R.string.CONFIG_signup_url);
    }

    public boolean isPasswordlessLoginEnabled() {
        return mResources.getBoolean(R.bool.CONFIG_passwordless_login_enabled);
    }
}
