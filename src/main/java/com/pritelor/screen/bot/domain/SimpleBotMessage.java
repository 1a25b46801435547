package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * A text message; its type may be "simple", "suggestion" or any type read from storage. Its data is its text.
 */
public class SimpleBotMessage implements DomainBotMessage<String> {
    private final String mGuid;
    private final String mType;
    private final String mStatus;
    private final String mIntent;
    private final Date mReceivedTimestamp;
    private final Date mSentTimestamp;
    private final String mRecipientGuid;
    private final String mSenderGuid;
    private final String mText;

    public SimpleBotMessage(@NonNull String guid, String type, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text) {
        mGuid = guid;
        mType = type;
        mStatus = status;
        mIntent = intent;
        mReceivedTimestamp = receivedTimestamp;
        mSentTimestamp = sentTimestamp;
        mRecipientGuid = recipientGuid;
        mSenderGuid = senderGuid;
        mText = text;
    }

    @NonNull
    @Override
    public String getGuid() {
        return mGuid;
    }

    @Nullable
    @Override
    public String getIntent() {
        return mIntent;
    }

    @Override
    public String getMessageType() {
        return mType;
    }

    @Override
    public String getMessageStatus() {
        return mStatus;
    }

    @NonNull
    @Override
    public Date getSentTimestamp() {
        return mSentTimestamp;
    }

    @NonNull
    @Override
    public Date getReceivedTimestamp() {
        return mReceivedTimestamp;
    }

    @NonNull
    @Override
    public String getSenderGuid() {
        return mSenderGuid;
    }

    @NonNull
    @Override
    public String getRecipientGuid() {
        return mRecipientGuid;
    }

    @Nullable
    @Override
    public String getText() {
        return mText;
    }

    @NonNull
    @Override
    public String getData() {
        return mText == null ? "" : mText;
    }
}
