/*
 * Turns a bot API response into domain bot messages and saves each one, and rebuilds an existing
 * message with a new success or failed status. saveBotResponse picks a compound message, a
 * suggestion list, an action message or a plain text message from the response type and intent,
 * then hands every message to the message use case to be saved. Action lookups go through a
 * per-bot cache of the store's bot actions, which onDatabaseUpdateComplete empties. Fallback
 * intents are counted per bot, so suggestions follow a fallback only once the configured count is
 * reached.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.Config;
import com.pritelor.screen.bot.data.BotAction;
import com.pritelor.screen.bot.data.BotApiServiceResponse;
import com.pritelor.screen.bot.data.BotUtil;
import com.pritelor.screen.bot.domain.compound.CompoundBotMessage;
import com.pritelor.screen.bot.domain.compound.CompoundBotResult;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultBotResponseUseCase implements BotResponseUseCase, Model.OnDatabaseUpdateCompleteListener {

    /**
     * Fallback intents seen per bot id since suggestions were last shown; the count goes back to 0
     * each time suggestions are shown.
     */
    private final Map<Long, Integer> mShowSuggestionCount = new HashMap<>();
    /**
     * Cached action stream per bot id, so the store is queried once per bot until
     * onDatabaseUpdateComplete clears the map.
     */
    private Map<Long, Flowable<BotAction>> mBotActionCache = new ConcurrentHashMap<>();
    private final BotComponent mBotComponent;
    private final Config mConfig;

    public DefaultBotResponseUseCase(@NonNull BotComponent botComponent) {
        mBotComponent = botComponent;
        mConfig = mBotComponent.getConfig();
    }

    @Override
    public Flowable<Flowable<DomainBotMessage>> saveBotResponse(final String userId,
                                                                final Bot bot,
                                                                final BotApiServiceResponse botApiServiceResponse) {
        Flowable<Flowable<DomainBotMessage>> messageItemsFlowable;
        // A failed response, or one with no display text, produces no messages, so nothing is
        // saved.
        if (!botApiServiceResponse.getStatus() || TextUtils.isEmpty(botApiServiceResponse.getDisplayText())) {
            messageItemsFlowable = Flowable.empty();
        } else {
            switch (botApiServiceResponse.getType()) {
                case DomainBotMessage.COMPOUND:
                    // A compound response becomes one inner flowable holding the single compound
                    // message, built lazily on subscription.
                    messageItemsFlowable = Flowable.just(getCompoundMessage(userId, bot, botApiServiceResponse));
                    break;
                default:
                    messageItemsFlowable = getIntentMessages(userId, bot, botApiServiceResponse);
                    break;
            }
            //store the message
            messageItemsFlowable = messageItemsFlowable
                    .concatMap(domainBotMessageFlowable -> domainBotMessageFlowable
                            .map(botMessage -> mBotComponent
                                    .provideMessageBotUseCase()
                                    .saveMessage(botMessage)
                                    .cache()));
        }
        // Each element is now the cached save stream for one message, kept in the order the
        // messages were produced; cache() lets several subscribers share a single save instead of
        // starting a new one each time.
        return messageItemsFlowable;
    }

    @Override
    public DomainBotMessage updateMessageFromResponse(DomainBotMessage domainBotMessage, BotApiServiceResponse botApiServiceResponse) {
        DomainBotMessage updatedDomainBotMessage;
        // The response flag alone decides the new status: true gives SUCCESS, false gives FAILED.
        final String status = botApiServiceResponse.getStatus() ? DomainBotMessage.SUCCESS : DomainBotMessage.FAILED;
        // The runtime class picks the constructor, so the rebuilt message keeps its kind; anything
        // neither compound nor action is rebuilt as a SimpleBotMessage with its own message type.
        if (domainBotMessage instanceof CompoundBotMessage) {
            updatedDomainBotMessage = updateCompoundMessage(domainBotMessage, status);
        } else if (domainBotMessage instanceof ActionBotMessage) {
            updatedDomainBotMessage = updateActionBotMessage(domainBotMessage, status);
        } else {
            updatedDomainBotMessage = updateSimpleBotMessage(domainBotMessage, status);
        }
        return updatedDomainBotMessage;
    }

    @WorkerThread
    @Override
    public void onDatabaseUpdateComplete() {
        // Forgets every cached action stream, so the next getActions call for a bot reads the
        // store again.
        mBotActionCache.clear();
    }

    private Flowable<DomainBotMessage> getCompoundMessage(final String userId,
                                                          final Bot bot,
                                                          final BotApiServiceResponse botApiServiceResponse) {
        // The compound results are built only on subscription; if the subscriber cancels while
        // they are built, no message is emitted but completion still is. The guid comes from bot
        // guid, user id and response timestamp, and that timestamp fills both timestamp fields.
        return Flowable.create(source -> {
            List<CompoundBotResult> results = mBotComponent
                    .getCompoundMessageItemFactory()
                    .buildResults(botApiServiceResponse.getIntent(), botApiServiceResponse.getData());
            if (!source.isCancelled()) {
                DomainBotMessage<List<CompoundBotResult>> message =
                        new CompoundBotMessage(BotUtil.getMessageGuid(bot.getGuid(), userId, botApiServiceResponse.getTimestamp()),
                                DomainBotMessage.SUCCESS, botApiServiceResponse.getIntent(),
                                botApiServiceResponse.getTimestamp(),
                                botApiServiceResponse.getTimestamp(),
                                userId, bot.getGuid(),
                                botApiServiceResponse.getDisplayText(),
                                results);
                source.onNext(message);
            }
            source.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    @NonNull
    private DomainBotMessage updateCompoundMessage(DomainBotMessage domainBotMessage, String status) {
        DomainBotMessage<List<CompoundBotResult>> updatedDomainBotMessage;
        // Copies every field except the status, passing the existing results list through.
        updatedDomainBotMessage = new CompoundBotMessage(domainBotMessage.getGuid(),
                status, domainBotMessage.getIntent(),
                domainBotMessage.getReceivedTimestamp(),
                domainBotMessage.getSentTimestamp(),
                domainBotMessage.getRecipientGuid(),
                domainBotMessage.getSenderGuid(),
                domainBotMessage.getText(), ((CompoundBotMessage) domainBotMessage).getData());
        return updatedDomainBotMessage;
    }

    private Flowable<Flowable<DomainBotMessage>> getIntentMessages(final String userId,
                                                                   final Bot bot,
                                                                   final BotApiServiceResponse botApiServiceResponse) {
        final String intent = botApiServiceResponse.getIntent();
        // Stays null when the intent has no value or a fallback hasn't reached the suggestion
        // threshold; both cases fall through to the plain text message below.
        Flowable<DomainBotMessage> intentMessage = null;
        if (Util.hasValue(intent)) {
            // With a fallback suggestion count of 3, the first two fallbacks give plain text and
            // the third gives text plus suggestions, after which counting starts again.
            if (intent.equals(mConfig.conversationBotIntentSuggestion())) {
                intentMessage = getSuggestion(userId, bot, botApiServiceResponse);
            } else if (intent.equals(mConfig.conversationBotIntentFallback())) {
                if (shouldShowSuggestionsFromFallback(bot)) {
                    intentMessage = getSuggestion(userId, bot, botApiServiceResponse);
                }
            } else {
                // Any other intent looks for a stored action with the same intent; if none
                // matches, the empty stream is replaced by the plain text message.
                intentMessage = getAction(userId, bot, botApiServiceResponse)
                        .switchIfEmpty(Flowable.just(getSimpleBotMessage(userId, bot, botApiServiceResponse)));
            }
        }
        if (intentMessage == null) {
            intentMessage = Flowable.just(getSimpleBotMessage(userId, bot, botApiServiceResponse));
        }
        // Wraps each message in its own one-element flowable, so saveBotResponse saves every
        // message separately.
        return intentMessage.map(message -> Flowable.just(message));
    }

    @NonNull
    private DomainBotMessage getSimpleBotMessage(String userId, Bot bot, BotApiServiceResponse botApiServiceResponse) {
        // Uses the same guid recipe as the action and compound builders, so one response yields
        // the same guid whichever message kind is built.
        return new SimpleBotMessage(BotUtil.getMessageGuid(bot.getGuid(), userId, botApiServiceResponse.getTimestamp()),
                DomainBotMessage.SIMPLE, DomainBotMessage.SUCCESS,
                botApiServiceResponse.getIntent(),
                botApiServiceResponse.getTimestamp(),
                botApiServiceResponse.getTimestamp(),
                userId, bot.getGuid(),
                botApiServiceResponse.getDisplayText());
    }

    @NonNull
    private SimpleBotMessage updateSimpleBotMessage(DomainBotMessage domainBotMessage, String status) {
        return new SimpleBotMessage(domainBotMessage.getGuid(),
                domainBotMessage.getMessageType(), status,
                domainBotMessage.getIntent(),
                domainBotMessage.getReceivedTimestamp(),
                domainBotMessage.getSentTimestamp(),
                domainBotMessage.getRecipientGuid(),
                domainBotMessage.getSenderGuid(),
                domainBotMessage.getText());
    }

    private Flowable<DomainBotMessage> getSuggestion(String userId, Bot bot, BotApiServiceResponse botApiServiceResponse) {
        // The display text goes out first; concatWith subscribes to the suggestion messages only
        // after that message completes.
        return Flowable
                .just(getSimpleBotMessage(userId, bot, botApiServiceResponse))
                .concatWith(mBotComponent
                        .provideMessageBotUseCase()
                        .getSuggestionMessages(userId,
                                bot,
                                false));
    }

    private Flowable<DomainBotMessage> getAction(final String userId,
                                                 final Bot bot,
                                                 final BotApiServiceResponse botApiServiceResponse) {
        // Each stored action whose intent equals the response intent yields one ActionBotMessage
        // carrying that action's uri; no match yields an empty stream.
        return getActions(bot)
                .filter(botAction -> botAction.getIntent().equals(botApiServiceResponse.getIntent()))
                .concatMap(botAction ->
                        Flowable.just(
                                new ActionBotMessage(BotUtil.getMessageGuid(bot.getGuid(), userId, botApiServiceResponse.getTimestamp()),
                                        DomainBotMessage.SUCCESS, botApiServiceResponse.getIntent(),
                                        botApiServiceResponse.getTimestamp(),
                                        botApiServiceResponse.getTimestamp(),
                                        userId, bot.getGuid(),
                                        botApiServiceResponse.getDisplayText(),
                                        botAction.getUri())));
    }

    @NonNull
    private ActionBotMessage updateActionBotMessage(DomainBotMessage domainBotMessage, String status) {
        ActionBotMessage updatedDomainBotMessage;
        // Copies every field except the status, keeping the action message's existing data.
        updatedDomainBotMessage = new ActionBotMessage(domainBotMessage.getGuid(),
                status, domainBotMessage.getIntent(),
                domainBotMessage.getReceivedTimestamp(),
                domainBotMessage.getSentTimestamp(),
                domainBotMessage.getRecipientGuid(),
                domainBotMessage.getSenderGuid(),
                domainBotMessage.getText(),
                ((ActionBotMessage) domainBotMessage).getData());
        return updatedDomainBotMessage;
    }

    private Flowable<BotAction> getActions(Bot bot) {
        // The first call for a bot id stores the cached store stream; later calls reuse it and
        // replay the actions already loaded.
        Flowable<BotAction> cachedBotActions = mBotActionCache.get(bot.getId());
        if (cachedBotActions == null) {
            cachedBotActions = mBotComponent.getStore().getBotActions(bot.getId()).cache();
            mBotActionCache.put(bot.getId(), cachedBotActions);
        }
        return cachedBotActions;
    }

    private boolean shouldShowSuggestionsFromFallback(final Bot bot) {
        // A missing entry counts as zero, so a bot's first fallback gives a count of 1.
        Integer fallbackCount = mShowSuggestionCount.get(bot.getId());
        fallbackCount = fallbackCount == null ? 1 : (fallbackCount + 1);
        final boolean shouldShowSuggestions =
                fallbackCount >= mConfig.conversationBotIntentFallbackSuggestionCount();
        // Resetting to 0 once suggestions are shown makes the next suggestion wait for the full
        // count again.
        fallbackCount = shouldShowSuggestions ? 0 : fallbackCount;
        mShowSuggestionCount.put(bot.getId(), fallbackCount);
        return shouldShowSuggestions;
    }
}
