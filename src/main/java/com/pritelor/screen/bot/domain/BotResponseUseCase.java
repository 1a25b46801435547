package com.pritelor.screen.bot.domain;

import com.pritelor.screen.bot.data.BotApiServiceResponse;

import io.reactivex.Flowable;

/**
 * Turns a bot service reply into stored bot messages.
 */
public interface BotResponseUseCase {

    /** One stream per reply message, each emitting the stored message. */
    Flowable<Flowable<DomainBotMessage>> saveBotResponse(String userId, Bot bot, BotApiServiceResponse botApiServiceResponse);

    /** The user's message with its status set from the reply. */
    DomainBotMessage updateMessageFromResponse(DomainBotMessage domainBotMessage, BotApiServiceResponse botApiServiceResponse);
}
