/*
 * Turns raw bot messages into domain message streams that emit at most one DomainBotMessage each.
 * getMessage picks a builder by message type: simple, compound or action. Any other type falls
 * back to a simple message. The compound builder asks the injected component for an item factory
 * and, when the data has the wrong type or yields no results, emits a simple message with
 * configured error text instead. An action message with non-action data gives an empty stream.
 * Every builder passes the request status through getMessageStatus.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.data.ActionBotMessageData;
import com.pritelor.screen.bot.data.BotMessage;
import com.pritelor.screen.bot.data.BotMessageData;
import com.pritelor.screen.bot.data.CompoundBotMessageData;
import com.pritelor.screen.bot.domain.compound.CompoundBotMessage;
import com.pritelor.screen.bot.domain.compound.CompoundBotResult;
import com.pritelor.screen.bot.domain.compound.CompoundItemFactory;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.List;

public class DefaultDomainBotMessageFactory implements DomainBotMessageFactory {

    /**
     * Used only by the compound path, which takes the item factory and the error text from it.
     */
    private BotComponent mBotComponent;

    public DefaultDomainBotMessageFactory(BotComponent botComponent) {
        mBotComponent = botComponent;
    }

    @NonNull
    @Override
    public Flowable<DomainBotMessage> getMessage(BotMessage message) {
        final Flowable<DomainBotMessage> domainBotMessageFlowable;
        switch (message.getType()) {
            case DomainBotMessage.SIMPLE:
                domainBotMessageFlowable = getSimpleBotMessage(message);
                break;
            case DomainBotMessage.COMPOUND:
                domainBotMessageFlowable = getCompoundMessage(message);
                break;
            case DomainBotMessage.ACTION:
                domainBotMessageFlowable = getActionBotMessage(message);
                break;
            // The fallback copies message.getType() unchanged, so the simple message keeps the
            // unrecognized type value.
            default:
                // TODO: Log attempt to use invalid bot response type
                domainBotMessageFlowable = getSimpleBotMessage(message);
                break;
        }
        return domainBotMessageFlowable;
    }

    @NonNull
    @Override
    public Flowable<DomainBotMessage> getCompoundMessage(BotMessage message) {
        // Flowable.create defers the work until subscription, so the results are rebuilt each time
        // a subscriber attaches. BUFFER only matters for the single item emitted here.
        return Flowable.create(e -> {
            DomainBotMessage domainBotMessage = null;
            final BotMessageData data = message.getData();
            if (data instanceof CompoundBotMessageData) {
                final CompoundItemFactory compoundItemFactory =
                    mBotComponent.getCompoundMessageItemFactory();
                final List<CompoundBotResult> results =
                    compoundItemFactory.buildResults(message.getIntent(), data);
                // An empty result list is handled the same as data of the wrong type: both leave
                // domainBotMessage null and reach the fallback below.
                if (!results.isEmpty()) {
                    domainBotMessage = new CompoundBotMessage(
                        message.getGuid(),
                        getMessageStatus(message.getRequestStatus()),
                        message.getIntent(),
                        message.getReceivedTimestamp(),
                        message.getSentTimestamp(),
                        message.getRecipientGuid(),
                        message.getSenderGuid(),
                        message.getText(),
                        results
                    );
                }
            }
            // The type is forced to SIMPLE here, not copied from the message (which is COMPOUND),
            // so the error text is carried as a plain simple message.
            if (domainBotMessage == null) {
                // If the data is not valid compound data or yields no results,
                // "fail" by returning a simple message with
                // some error text
                // TODO: Log attempt to display invalid compound message
                domainBotMessage = new SimpleBotMessage(
                    message.getGuid(),
                    DomainBotMessage.SIMPLE,
                    getMessageStatus(message.getRequestStatus()),
                    message.getIntent(),
                    message.getReceivedTimestamp(),
                    message.getSentTimestamp(),
                    message.getRecipientGuid(),
                    message.getSenderGuid(),
                    mBotComponent.getConfig().conversationBotInvalidCompoundMessage()
                );
            }
            // The item is skipped once the subscriber has cancelled, but onComplete is still
            // signalled either way.
            if (!e.isCancelled()) {
                e.onNext(domainBotMessage);
            }
            e.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    @NonNull
    @Override
    public Flowable<DomainBotMessage> getSimpleBotMessage(BotMessage message) {
        // Unlike the compound path, Flowable.just builds the message when this method is called,
        // not when the stream is subscribed.
        return Flowable.just(new SimpleBotMessage(
            message.getGuid(),
            message.getType(),
            getMessageStatus(message.getRequestStatus()),
            message.getIntent(),
            message.getReceivedTimestamp(),
            message.getSentTimestamp(),
            message.getRecipientGuid(),
            message.getSenderGuid(),
            message.getText()
        ));
    }

    @NonNull
    @Override
    public Flowable<DomainBotMessage> getActionBotMessage(BotMessage message) {
        final BotMessageData data = message.getData();
        final Flowable<DomainBotMessage> domainBotMessage;
        // instanceof also fails on null data, so a missing payload takes the empty branch.
        if (data instanceof ActionBotMessageData) {
            final ActionBotMessageData actionData = (ActionBotMessageData) data;
            domainBotMessage = Flowable.just(new ActionBotMessage(
                message.getGuid(),
                getMessageStatus(message.getRequestStatus()),
                message.getIntent(),
                message.getReceivedTimestamp(),
                message.getSentTimestamp(),
                message.getRecipientGuid(),
                message.getSenderGuid(),
                message.getText(),
                actionData.getUri()
            ));
        } else {
            // The stream completes with no item, so an invalid action message is dropped silently
            // rather than replaced with error text as in the compound path.
            domainBotMessage = Flowable.empty();
        }
        return domainBotMessage;
    }

    /**
     * Limits status to FAILED, SUCCESS or PENDING. For example, null becomes FAILED, "PENDING"
     * stays "PENDING", and any unknown string becomes FAILED.
     */
    private String getMessageStatus(@Nullable String status) {
        if (status == null) {
            status = DomainBotMessage.FAILED;
        }
        // A switch on a null String throws NullPointerException, so the null check above must run
        // first.
        switch (status) {
            case DomainBotMessage.FAILED:
            case DomainBotMessage.SUCCESS:
            case DomainBotMessage.PENDING:
                return status;
            default:
                // TODO: Log attempt to set invalid message status
                return DomainBotMessage.FAILED;
        }
    }
}
