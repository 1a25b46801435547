package com.pritelor.screen.bot.data.ebapiservice;

import android.content.Context;

import com.pritelor.screen.bot.data.BotUtil;

import java.util.Map;

/**
 * Gets a bot token for a user who is not logged in, sent as {"anonymous_id": ..}.
 */
public class BotLoginRequest extends BotAuthRequest {

    public BotLoginRequest(Context context) {
        super(context);
        // The values go in a JSON body.
        withRequestAsJSON();
    }

    @Override
    protected Map<String, Object> getValues() {
        // The anonymous id is the same on every login from this install, because BotUtil keeps it
        // in preferences.
        Map<String, Object> values = super.getValues();
        values.put("anonymous_id", BotUtil.getAnonymousGuid(mContext));
        return values;
    }
}
