/*
 * Action message whose data is the Uri it opens. It passes the common fields to the base class and
 * reports the ACTION type.
 */
package com.pritelor.screen.bot.domain;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * A reply that opens a uri (an in-app nav or an outside link).
 */
public class ActionBotMessage extends AbstractDomainBotMessage<Uri> {
    private final Uri mUri;

    public ActionBotMessage(@NonNull String guid, String status, @Nullable String intent,
            @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
            @NonNull String recipientGuid, @NonNull String senderGuid, @Nullable String text, @NonNull Uri uri) {
        super(guid, status, intent, receivedTimestamp, sentTimestamp, recipientGuid, senderGuid, text);
        mUri = uri;
    }

    @Override
    public String getMessageType() {
        return ACTION;
    }

    /**
     * Returns the Uri object given to the constructor, so the base class's T is Uri for this type.
     */
    @NonNull
    @Override
    public Uri getData() {
        return mUri;
    }
}
