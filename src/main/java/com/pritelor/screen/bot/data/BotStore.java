package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;

/**
 * Read access to the bots of the event database.
 */
public interface BotStore {

    @NonNull
    Flowable<DataBot> getBot(long botId);

    @NonNull
    Flowable<DataBot> getAllBots();

    /**
     * Each source's name selects the BotApiServiceManager service that its queries go to.
     */
    @NonNull
    Flowable<BotSource> getBotSources(long botId);

    /**
     * Each action pairs a reply intent with the uri to open.
     */
    @NonNull
    Flowable<BotAction> getBotActions(long botId);

    /** The bot's introduction messages, addressed to the user. */
    @NonNull
    Flowable<BotMessage> getIntroMessages(String userGuid, long botId, boolean reverse);

    /** The bot's suggestion messages, addressed to the user. */
    @NonNull
    Flowable<BotMessage> getSuggestionMessages(String userGuid, long botId, boolean reverse);
}
