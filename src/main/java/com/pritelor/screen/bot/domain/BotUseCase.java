/*
 * Streams bots, either one by id or all of them.
 */
package com.pritelor.screen.bot.domain;

import io.reactivex.Flowable;

public interface BotUseCase {

    Flowable<Bot> getBot(long id);

    Flowable<Bot> getAllBots();
}
