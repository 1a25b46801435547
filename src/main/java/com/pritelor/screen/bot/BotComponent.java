/*
 * Extends ScreenComponent with providers for the bot use cases and getters for the stores, the api
 * service manager, the message factories and the config that those use cases draw on. The
 * interface only declares what an implementation must supply. It holds no state and sets no call
 * order.
 */
package com.pritelor.screen.bot;

import android.support.annotation.NonNull;

import com.pritelor.screen.ScreenComponent;
import com.pritelor.screen.bot.data.BotApiServiceManager;
import com.pritelor.screen.bot.data.BotMessageStore;
import com.pritelor.screen.bot.data.BotStore;
import com.pritelor.screen.bot.domain.BotResponseUseCase;
import com.pritelor.screen.bot.domain.BotUseCase;
import com.pritelor.screen.bot.domain.DomainBotMessageFactory;
import com.pritelor.screen.bot.domain.MessageBotUseCase;
import com.pritelor.screen.bot.domain.QueryBotUseCase;
import com.pritelor.screen.bot.domain.compound.CompoundItemFactory;

/**
 * The bot screen and everything its use cases need: stores, api services, factories and config.
 */
public interface BotComponent extends ScreenComponent {

    @NonNull
    BotUseCase provideBotUseCase();

    @NonNull
    QueryBotUseCase provideQueryBotUseCase();

    @NonNull
    MessageBotUseCase provideMessageBotUseCase();

    @NonNull
    BotResponseUseCase provideBotResponseUseCase();

    @NonNull
    DomainBotMessageFactory getDomainBotMessageFactory();

    @NonNull
    CompoundItemFactory getCompoundMessageItemFactory();

    Config getConfig();

    @NonNull
    BotApiServiceManager getServiceManager();

    @NonNull
    BotStore getStore();

    @NonNull
    BotMessageStore getMessageStore();
}
