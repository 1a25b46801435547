package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.reactivex.Flowable;

/**
 * Persistence of the conversation messages; each call emits the stored message(s).
 */
public interface BotMessageStore {

    /**
     * All three take a nullable argument and return a non-null stream.
     */
    @NonNull
    Flowable<BotMessage> saveMessage(@Nullable BotMessage message);

    @NonNull
    Flowable<BotMessage> updateMessage(@Nullable BotMessage message);

    /**
     * Messages are removed by guid, not by row id.
     */
    @NonNull
    Flowable<BotMessage> removeMessage(@Nullable String guid);

    /** Messages sent to or received from the bot, by received time. */
    @NonNull
    Flowable<BotMessage> getMessages(long botId, boolean reverse);
}
