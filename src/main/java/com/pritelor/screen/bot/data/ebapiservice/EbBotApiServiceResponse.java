/*
 * Immutable BotApiServiceResponse built from values already parsed out of a reply: success flag,
 * timestamp, type, intent, display text and a compound payload. Each getter returns its field as
 * given, with no defaults or checks.
 */
package com.pritelor.screen.bot.data.ebapiservice;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.data.BotApiServiceResponse;
import com.pritelor.screen.bot.data.BotMessageData;
import com.pritelor.screen.bot.data.CompoundBotMessageData;

import java.util.Date;

/**
 * A parsed conversational_bot reply.
 */
public class EbBotApiServiceResponse implements BotApiServiceResponse {
    private final boolean mSuccess;
    private final Date mTimestamp;
    private final String mType;
    private final String mIntent;
    private final String mText;
    /**
     * getData returns this compound payload whatever the type string says, because no check ties
     * the payload to the type.
     */
    private final CompoundBotMessageData mData;

    /**
     * @param metaQuery the query as the server understood it; not used by the app
     */
    public EbBotApiServiceResponse(boolean success, @NonNull Date timestamp, String type, @Nullable String intent,
                                   @Nullable String metaQuery, @Nullable String text,
                                   @NonNull CompoundBotMessageData data) {
        // The Date is kept by reference, so the caller's object and the one getTimestamp returns
        // are the same instance.
        mSuccess = success;
        mTimestamp = timestamp;
        mType = type;
        mIntent = intent;
        mText = text;
        mData = data;
    }

    @Override
    public boolean getStatus() {
        return mSuccess;
    }

    @Override
    public String getDisplayText() {
        return mText;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getIntent() {
        return mIntent;
    }

    @NonNull
    @Override
    public Date getTimestamp() {
        return mTimestamp;
    }

    @NonNull
    @Override
    public BotMessageData getData() {
        return mData;
    }
}
