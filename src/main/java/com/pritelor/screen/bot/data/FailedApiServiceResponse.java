/*
 * Serves as the reply to a failed query: status false, no text, type or intent, and an empty
 * payload.
 */
package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * Reply of a query that could not be answered.
 */
public class FailedApiServiceResponse implements BotApiServiceResponse {

    /**
     * The time is fixed when the object is built, so repeated calls return the same Date.
     */
    private final Date mTimestamp = new Date();

    @Override
    public boolean getStatus() {
        return false;
    }

    @Override
    public String getDisplayText() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getIntent() {
        return null;
    }

    @NonNull
    @Override
    public Date getTimestamp() {
        return mTimestamp;
    }

    @NonNull
    @Override
    public BotMessageData getData() {
        // Returns a fresh EmptyBotMessageData on each call, and that payload serializes to null.
        return new EmptyBotMessageData();
    }
}
