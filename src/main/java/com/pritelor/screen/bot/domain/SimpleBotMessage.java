package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * A text message; its type may be "simple", "suggestion" or any type read from storage. Its data is its text.
 */
public class SimpleBotMessage extends AbstractDomainBotMessage<String> {
    private final String mType;

    public SimpleBotMessage(@NonNull String guid, String type, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text) {
        super(guid, status, intent, receivedTimestamp, sentTimestamp, recipientGuid, senderGuid, text);
        // The type is kept as given, so a type read from storage survives a round trip.
        mType = type;
    }

    @Override
    public String getMessageType() {
        return mType;
    }

    @NonNull
    @Override
    public String getData() {
        // A missing text reads as the empty string, so getData never returns null.
        String text = getText();
        return text == null ? "" : text;
    }
}
