/*
 * Maps domain bot messages to ChatMessageData for the chat view. Each state on a message stream
 * becomes a value with a chat status. Action messages also carry their Uri, and compound messages
 * one item per result; other messages carry only the status. An empty compound reply gets the
 * configured invalid-compound text in place of items.
 */
package com.pritelor.screen.bot.view;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.view.chat.ChatMessage;
import com.pritelor.core.view.chat.ChatMessageData;
import com.pritelor.screen.bot.Config;
import com.pritelor.screen.bot.domain.ActionBotMessage;
import com.pritelor.screen.bot.domain.DomainBotMessage;
import com.pritelor.screen.bot.domain.compound.CompoundBotMessage;
import com.pritelor.screen.bot.domain.compound.CompoundBotResult;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns domain messages into what the chat view shows.
 */
class BotMessageHelper {

    private final Config mConfig;

    BotMessageHelper(Config config) {
        mConfig = config;
    }

    /** Each state of the message becomes its chat data: status, action target or results. */
    Flowable<ChatMessageData> transformMessageData(Flowable<DomainBotMessage> messages) {
        return messages.map(this::toChatMessageData);
    }

    /** The chat status for a message status; unknown ones count as failed. */
    @NonNull
    String getMessageStatus(@Nullable String status) {
        if (DomainBotMessage.SUCCESS.equals(status)) {
            return ChatMessage.STATUS_SUCCESS;
        } else if (DomainBotMessage.PENDING.equals(status)) {
            return ChatMessage.STATUS_PENDING;
        }
        // Null, and any status other than success or pending, ends here; an unknown status from
        // storage therefore shows as failed.
        return ChatMessage.STATUS_FAILED;
    }

    private ChatMessageData toChatMessageData(DomainBotMessage message) {
        String text = null;
        Uri uri = null;
        // Defaults of no text, no Uri and no items, which is what messages other than action and
        // compound ones get.
        List<ChatMessageData.Item> items = Collections.emptyList();

        if (message instanceof ActionBotMessage) {
            uri = ((ActionBotMessage) message).getData();
        } else if (message instanceof CompoundBotMessage) {
            List<CompoundBotResult> results = ((CompoundBotMessage) message).getData();
            if (results.isEmpty()) {
                // Text is set only when the result list is empty; otherwise the view keeps showing
                // the message's own text.
                text = mConfig.conversationBotInvalidCompoundMessage();
            }
            items = new ArrayList<>();
            for (CompoundBotResult result : results) {
                items.add(new ChatMessageData.Item(result.getTitle(), result.getSubtitle(), result.getLink()));
            }
        }
        return new ChatMessageData(getMessageStatus(message.getMessageStatus()), text, uri, items);
    }
}
