package com.pritelor.screen.bot.data;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Payload of an action message: the uri the action opens, stored as its string.
 */
public class ActionBotMessageData implements BotMessageData {

    private Uri mUri;

    /**
     * Used with deserialize to restore a stored payload.
     */
    public ActionBotMessageData() {
    }

    public ActionBotMessageData(Uri uri) {
        mUri = uri;
    }

    @Nullable
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String serialize() {
        return mUri == null ? null : mUri.toString();
    }

    @Override
    public void deserialize(String data) {
        // Null or empty data gives a null uri, which serializes back to null.
        mUri = TextUtils.isEmpty(data) ? null : Uri.parse(data);
    }
}
