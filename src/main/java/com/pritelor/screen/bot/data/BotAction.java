package com.pritelor.screen.bot.data;

import android.net.Uri;

/**
 * Uri a bot opens for replies with the given intent.
 */
public class BotAction {
    private final String mIntent;
    private final Uri mUri;

    /**
     * The id is accepted but not kept.
     */
    public BotAction(long id, String intent, Uri uri) {
        mIntent = intent;
        mUri = uri;
    }

    public String getIntent() {
        return mIntent;
    }

    public Uri getUri() {
        return mUri;
    }
}
