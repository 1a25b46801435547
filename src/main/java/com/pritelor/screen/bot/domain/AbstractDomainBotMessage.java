/*
 * Base for the domain message classes. It stores the guid, status, intent, both timestamps, the
 * sender and recipient guids and the text passed in, and returns them unchanged from the
 * DomainBotMessage getters. Subclasses supply getMessageType and getData, whose return type is the
 * type parameter T; ActionBotMessage, for example, uses Uri.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * The fields every bot message has; a subclass adds its type and data.
 */
public abstract class AbstractDomainBotMessage<T> implements DomainBotMessage<T> {
    private final String mGuid;
    /**
     * Unlike the other fields, status has no nullness annotation, so the getter makes no promise
     * either way.
     */
    private final String mStatus;
    private final String mIntent;
    private final Date mReceivedTimestamp;
    private final Date mSentTimestamp;
    private final String mRecipientGuid;
    private final String mSenderGuid;
    private final String mText;

    /**
     * Arguments are stored as given, and the Date objects are kept by reference. Changing a passed
     * Date later therefore changes what the timestamp getters return.
     */
    protected AbstractDomainBotMessage(@NonNull String guid, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text) {
        mGuid = guid;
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
}
