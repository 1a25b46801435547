package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * A bot service's reply to a query.
 */
public interface BotApiServiceResponse {

    /** False when the query failed. */
    boolean getStatus();

    @Nullable
    String getDisplayText();

    /** Reply type, e.g. "compound" or "simple". */
    @Nullable
    String getType();

    @Nullable
    String getIntent();

    @NonNull
    Date getTimestamp();

    /**
     * Never null. FailedApiServiceResponse returns an EmptyBotMessageData here.
     */
    @NonNull
    BotMessageData getData();
}
