/*
 * Reads and writes the stored conversation with a bot as reactive streams: all messages, intro
 * messages and suggestion messages for a user and bot, plus saving, updating and removing a
 * message by guid.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;

/**
 * The stored conversation with a bot, plus its intro and suggestion messages.
 */
public interface MessageBotUseCase {

    Flowable<DomainBotMessage> getAllMessages(String userGuid, Bot bot, boolean reverse);

    Flowable<DomainBotMessage> saveMessage(@NonNull DomainBotMessage botMessage);

    Flowable<DomainBotMessage> updateMessage(@NonNull DomainBotMessage botMessage);

    Flowable<DomainBotMessage> removeMessage(@NonNull String guid);

    Flowable<DomainBotMessage> getIntroMessages(String userGuid, Bot bot, boolean reverse);

    Flowable<DomainBotMessage> getSuggestionMessages(String userGuid, Bot bot, boolean reverse);
}
