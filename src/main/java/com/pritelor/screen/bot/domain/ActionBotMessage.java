package com.pritelor.screen.bot.domain;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * A reply that opens a uri (an in-app nav or an outside link).
 */
public class ActionBotMessage implements DomainBotMessage<Uri> {
    private final String mGuid;
    private final String mStatus;
    private final String mIntent;
    private final Date mReceivedTimestamp;
    private final Date mSentTimestamp;
    private final String mRecipientGuid;
    private final String mSenderGuid;
    private final String mText;
    private final Uri mUri;

    public ActionBotMessage(@NonNull String guid, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text, @NonNull Uri uri) {
        mGuid = guid;
        mStatus = status;
        mIntent = intent;
        mReceivedTimestamp = receivedTimestamp;
        mSentTimestamp = sentTimestamp;
        mRecipientGuid = recipientGuid;
        mSenderGuid = senderGuid;
        mText = text;
        mUri = uri;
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
        return ACTION;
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
    public Uri getData() {
        return mUri;
    }
}
