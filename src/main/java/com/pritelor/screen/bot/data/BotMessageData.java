package com.pritelor.screen.bot.data;

import android.support.annotation.Nullable;

/**
 * Payload of a bot message, kept in the data column of bot_message as text.
 */
public interface BotMessageData {

    /**
     * Null means there is nothing to store, so deserialize must accept null.
     */
    @Nullable
    String serialize();

    void deserialize(@Nullable String data);
}
