package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;
import io.reactivex.Observable;

/**
 * Sends user queries to the bot. Each query yields message streams: the user's message (pending,
 * then updated from the reply) and the bot's reply messages.
 */
public interface QueryBotUseCase {

    /** The message streams of recent queries, replayed to late subscribers. */
    Observable<Flowable<DomainBotMessage>> getActiveMessages();

    /**
     * Sends the text as the user's message to the bot. Each inner stream follows the states of one
     * resulting message.
     */
    Flowable<Flowable<DomainBotMessage>> query(@NonNull String userGuid, @NonNull Bot bot, String query);

    /** Removes the stored message and sends its text again. */
    Flowable<Flowable<DomainBotMessage>> requery(@NonNull String userGuid, @NonNull Bot bot, @NonNull String messageGuid);
}
