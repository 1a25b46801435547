package com.pritelor.screen.bot.data.ebapiservice;

import android.content.Context;

import com.selbero.azimov.services.Sync;

import java.util.Map;

/**
 * Swaps the saved refresh token for a new bot token, sent as {"refresh": ..}.
 */
public class BotRefreshTokenRequest extends BotAuthRequest {

    public BotRefreshTokenRequest(Context context) {
        super(context);
        withRequestAsJSON();
    }

    @Override
    public void startRequest() {
        // The request is reused for each refresh, so the body is rebuilt with the current token.
        mPost = null;
        super.startRequest();
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = super.getValues();
        // An empty string is sent when no refresh token is saved.
        values.put("refresh", Sync.getSharedPrefs(mPid).getString(PREF_REFRESH_TOKEN, ""));
        return values;
    }
}
