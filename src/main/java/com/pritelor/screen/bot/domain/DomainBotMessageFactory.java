package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;

import com.pritelor.screen.bot.data.BotMessage;

import io.reactivex.Flowable;

/**
 * Builds domain messages from stored messages.
 */
public interface DomainBotMessageFactory {

    /** Picks the builder from the message type. */
    @NonNull
    Flowable<DomainBotMessage> getMessage(BotMessage message);

    /**
     * Builds a compound message whose results are resolved from the stored payload.
     */
    @NonNull
    Flowable<DomainBotMessage> getCompoundMessage(BotMessage message);

    /**
     * Builds a text message from the stored message.
     */
    @NonNull
    Flowable<DomainBotMessage> getSimpleBotMessage(BotMessage message);

    /**
     * Builds an action message, whose data is a link.
     */
    @NonNull
    Flowable<DomainBotMessage> getActionBotMessage(BotMessage message);
}
