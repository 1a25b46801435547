package com.pritelor.screen.bot;

/**
 * Bot behaviour settings.
 */
public interface Config {

    /** Reply intent that asks for the suggestion messages to be shown. */
    String conversationBotIntentSuggestion();

    /** Reply intent of a query the bot did not understand. */
    String conversationBotIntentFallback();

    /** Suggestions are shown on every N-th fallback reply in a row. */
    int conversationBotIntentFallbackSuggestionCount();

    /** Text shown instead of a compound message whose results cannot be shown. */
    String conversationBotInvalidCompoundMessage();
}
