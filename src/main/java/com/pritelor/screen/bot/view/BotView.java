package com.pritelor.screen.bot.view;

import android.app.Activity;

import com.pritelor.core.view.chat.ChatMessage;

import java.util.List;

/**
 * The bot chat screen as BotPresenter drives it.
 */
interface BotView {

    void clearInput();

    /** A query is waiting for its reply. */
    void showLoading();

    /**
     * Ends showLoading.
     */
    void showContent();

    void showError(Throwable throwable);

    /** Older messages, oldest first, to put above the shown ones. */
    void prependMessages(List<ChatMessage> messages);

    void addMessage(ChatMessage message);

    /** Replaces the shown message with the same guid. */
    void updateMessage(ChatMessage message);

    /**
     * Matched by guid. An unknown guid only releases that guid's data stream.
     */
    void removeMessage(ChatMessage message);

    /**
     * False disables sending and shows the offline banner.
     */
    void setHasConnection(boolean hasConnection);

    Activity getActivity();
}
