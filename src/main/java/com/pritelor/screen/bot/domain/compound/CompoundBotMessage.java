package com.pritelor.screen.bot.domain.compound;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.domain.DomainBotMessage;

import java.util.Date;
import java.util.List;

/**
 * A reply made of a list of results (event-database objects).
 */
public class CompoundBotMessage implements DomainBotMessage<List<CompoundBotResult>> {
    private final String mGuid;
    private final String mStatus;
    private final String mIntent;
    private final Date mReceivedTimestamp;
    private final Date mSentTimestamp;
    private final String mRecipientGuid;
    private final String mSenderGuid;
    private final String mText;
    private final List<CompoundBotResult> mResults;

    public CompoundBotMessage(@NonNull String guid, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text, @NonNull List<CompoundBotResult> results) {
        mGuid = guid;
        mStatus = status;
        mIntent = intent;
        mReceivedTimestamp = receivedTimestamp;
        mSentTimestamp = sentTimestamp;
        mRecipientGuid = recipientGuid;
        mSenderGuid = senderGuid;
        mText = text;
        mResults = results;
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
        return COMPOUND;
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
    public List<CompoundBotResult> getData() {
        return mResults;
    }
}
