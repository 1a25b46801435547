/*
 * A bot message whose payload is a list of results; its type is always COMPOUND and getData
 * returns the list given to the constructor.
 */
package com.pritelor.screen.bot.domain.compound;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.domain.AbstractDomainBotMessage;

import java.util.Date;
import java.util.List;

/**
 * A reply made of a list of results (event-database objects).
 */
public class CompoundBotMessage extends AbstractDomainBotMessage<List<CompoundBotResult>> {
    private final List<CompoundBotResult> mResults;

    public CompoundBotMessage(@NonNull String guid, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text, @NonNull List<CompoundBotResult> results) {
        super(guid, status, intent, receivedTimestamp, sentTimestamp, recipientGuid, senderGuid, text);
        // The reference is stored as passed, not copied, so later changes to the caller's list
        // show through getData.
        mResults = results;
    }

    @Override
    public String getMessageType() {
        return COMPOUND;
    }

    @NonNull
    @Override
    public List<CompoundBotResult> getData() {
        return mResults;
    }
}
