/*
 * Converts between stored bot messages and domain bot messages using RxJava Flowables. Each store
 * operation first gets the message store through getBotMessageStore, runs the store call on it,
 * and turns each stored result into a domain message with the factory taken from the component.
 * getAllMessages joins the stored history with intro and suggestion messages, ordered by the
 * reverse flag. On the way through, changePendingToFailed writes stale pending messages back to
 * the store as failed. transformDomainBotMessage goes the other way, picking the stored data type
 * from the domain message's subtype.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;

import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.data.ActionBotMessageData;
import com.pritelor.screen.bot.data.BotMessage;
import com.pritelor.screen.bot.data.BotMessageData;
import com.pritelor.screen.bot.data.BotMessageStore;
import com.pritelor.screen.bot.data.EmptyBotMessageData;
import com.pritelor.screen.bot.domain.compound.CompoundBotMessage;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DefaultMessageBotUseCase implements MessageBotUseCase {

    private final BotComponent mBotComponent;
    private final DomainBotMessageFactory mDomainBotMessageFactory;

    public DefaultMessageBotUseCase(BotComponent botComponent) {
        mBotComponent = botComponent;
        // The factory is read once here and every method below reuses it.
        mDomainBotMessageFactory = mBotComponent.getDomainBotMessageFactory();
    }

    @Override
    public Flowable<DomainBotMessage> getAllMessages(final String userGuid,
                                                     final Bot bot,
                                                     final boolean reverse) {
        // concatMap keeps the store's order, and each message may first cause a store update in
        // changePendingToFailed before it is converted.
        Flowable<DomainBotMessage> domainMessageFlowable = getBotMessageStore()
                .concatMap(botMessageStore -> botMessageStore.getMessages(bot.getId(), reverse))
                .concatMap(this::changePendingToFailed)
                .concatMap(mDomainBotMessageFactory::getMessage);
        // The two branches mirror each other: forward order is intro, suggestions, then history,
        // and reverse is history, suggestions, then intro, with the flag passed on to each source
        // too.
        if (reverse) {
            return domainMessageFlowable
                    .concatWith(getSuggestionMessages(userGuid, bot, true))
                    .concatWith(getIntroMessages(userGuid, bot, true));
        } else {
            return getIntroMessages(userGuid, bot, false)
                    .concatWith(getSuggestionMessages(userGuid, bot, false))
                    .concatWith(domainMessageFlowable);
        }
    }

    @Override
    public Flowable<DomainBotMessage> saveMessage(@NonNull DomainBotMessage botMessage) {
        // The conversion runs inside the lambda, so it happens only after subscription, once the
        // store has been emitted.
        return getBotMessageStore()
                .concatMap(botMessageStore -> botMessageStore.saveMessage(transformDomainBotMessage(botMessage)))
                .concatMap(mDomainBotMessageFactory::getMessage);
    }

    @Override
    public Flowable<DomainBotMessage> updateMessage(@NonNull DomainBotMessage botMessage) {
        return getBotMessageStore()
                .concatMap(botMessageStore -> botMessageStore.updateMessage(transformDomainBotMessage(botMessage)))
                .concatMap(mDomainBotMessageFactory::getMessage);
    }

    @Override
    public Flowable<DomainBotMessage> removeMessage(@NonNull String guid) {
        return getBotMessageStore()
                .concatMap(botMessageStore -> botMessageStore.removeMessage(guid))
                .concatMap(mDomainBotMessageFactory::getMessage);
    }

    @Override
    public Flowable<DomainBotMessage> getIntroMessages(String userGuid, Bot bot, boolean reverse) {
        // Intro messages come from getStore rather than the message store and skip the
        // pending-to-failed check.
        return mBotComponent.getStore().getIntroMessages(userGuid, bot.getId(), reverse)
                .concatMap(mDomainBotMessageFactory::getMessage);
    }

    @Override
    public Flowable<DomainBotMessage> getSuggestionMessages(String userGuid, Bot bot, boolean reverse) {
        return mBotComponent.getStore().getSuggestionMessages(userGuid, bot.getId(), reverse)
                .concatMap(mDomainBotMessageFactory::getMessage);
    }

    private Flowable<BotMessageStore> getBotMessageStore() {
        // Getting the store is deferred until subscription; it emits a single store and completes,
        // or completes empty if already cancelled, which leaves the whole chain empty.
        return Flowable.create(e -> {
            if (!e.isCancelled()) {
                e.onNext(mBotComponent.getMessageStore());
            }
            e.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    private BotMessage transformDomainBotMessage(DomainBotMessage message) {
        BotMessageData messageData;
        // Compound messages are checked first; any subtype that is neither compound nor action is
        // saved with EmptyBotMessageData, so its data is not kept.
        if (message instanceof CompoundBotMessage) {
            CompoundBotMessage compoundBotMessage = (CompoundBotMessage) message;
            messageData = mBotComponent.getCompoundMessageItemFactory()
                    .buildMessageData(compoundBotMessage.getData());
        } else if (message instanceof ActionBotMessage) {
            ActionBotMessage actionBotMessage = (ActionBotMessage) message;
            messageData = new ActionBotMessageData(actionBotMessage.getData());
        } else {
            messageData = new EmptyBotMessageData();
        }
        // The argument order must match the BotMessage constructor, since several arguments are
        // likely the same type and a swap would not fail to compile.
        return new BotMessage(message.getGuid(),
                message.getMessageStatus(),
                message.getMessageType(),
                message.getIntent(),
                message.getReceivedTimestamp(),
                message.getSentTimestamp(),
                message.getRecipientGuid(),
                message.getSenderGuid(),
                message.getText(),
                messageData);
    }

    // A message still pending more than two minutes after sending is stored as failed.
    final Flowable<BotMessage> changePendingToFailed(BotMessage botMessage) {
        Flowable<BotMessage> domainBotMessageFlowable;
        // The cutoff is now minus two minutes: at 12:05 the cutoff is 12:03, so a pending message
        // sent at 12:02:59 is marked failed while one sent at 12:03:30 stays pending. Date.before
        // compares instants, so the UTC zone does not change the result.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -2);

        // The constant is first so a null request status falls to the else branch instead of
        // throwing; a null sent timestamp here would still throw.
        if (DomainBotMessage.PENDING.equals(botMessage.getRequestStatus()) && botMessage.getSentTimestamp().before(cal.getTime())) {
            // Every field is copied unchanged except the status, which becomes FAILED.
            BotMessage messageFailed = new BotMessage(
                    botMessage.getGuid(),
                    DomainBotMessage.FAILED,
                    botMessage.getType(),
                    botMessage.getIntent(),
                    botMessage.getReceivedTimestamp(),
                    botMessage.getSentTimestamp(),
                    botMessage.getRecipientGuid(),
                    botMessage.getSenderGuid(),
                    botMessage.getText(),
                    botMessage.getData()
            );
            // What is emitted is whatever the store's updateMessage returns, not messageFailed
            // itself.
            domainBotMessageFlowable = getBotMessageStore()
                    .concatMap(botMessageStore -> botMessageStore.updateMessage(messageFailed));
        } else {
            // Messages that are not stale pending ones pass through without touching the store.
            domainBotMessageFlowable = Flowable.just(botMessage);
        }
        return domainBotMessageFlowable;
    }
}
