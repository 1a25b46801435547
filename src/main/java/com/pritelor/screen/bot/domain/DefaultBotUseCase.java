/*
 * Reads bots from the component's store and turns each data bot into a DomainBot with an avatar
 * uri. Both queries fetch the store only on subscription, through a one-element flowable, then
 * flatMap into the store query and pass each result through transformBot.
 */
package com.pritelor.screen.bot.domain;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.data.BotStore;
import com.pritelor.screen.bot.data.DataBot;
import com.selbero.azimov.model.Theme;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class DefaultBotUseCase implements BotUseCase {

    private final BotComponent mBotComponent;

    public DefaultBotUseCase(BotComponent botComponent) {
        mBotComponent = botComponent;
    }

    @Override
    public Flowable<Bot> getBot(long id) {
        return getBotStore()
                .flatMap(botStore -> botStore.getBot(id))
                .map(dataBot -> transformBot(dataBot));
    }

    @Override
    public Flowable<Bot> getAllBots() {
        return getBotStore()
                .flatMap(botStore -> botStore.getAllBots())
                .map(dataBot -> transformBot(dataBot));
    }

    private Flowable<BotStore> getBotStore() {
        // Emits the store lazily; a subscriber that has already cancelled gets only completion.
        return Flowable.create(subscriber -> {
            if (!subscriber.isCancelled()) {
                subscriber.onNext(mBotComponent.getStore());
            }
            subscriber.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    @Nullable
    final Bot transformBot(DataBot dataBot) {
        // A null data bot gives a null result; otherwise the avatar string becomes a uri through
        // Theme.getDrawableUri.
        Bot bot = null;
        if (dataBot != null) {
            final String avatarUrl = dataBot.getAvatar();
            final Uri avatar = Theme.getDrawableUri(avatarUrl);
            bot = new DomainBot(dataBot.getGuid(), dataBot.getId(), dataBot.getName(), avatar);
        }
        return bot;
    }
}
