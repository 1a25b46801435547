/*
 * Defines the contract for a bot message shared by the bot use cases: a guid, type, status,
 * optional intent and text, sent and received times, sender and recipient guids, and a typed data
 * payload. Type and status are plain strings drawn from the constants declared here.
 */
package com.pritelor.screen.bot.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public interface DomainBotMessage<T> {

    /**
     * Source retention only, so this annotation has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MessageType {
    }

    String SIMPLE = "simple";
    String COMPOUND = "compound";
    String SUGGESTION = "suggestion";
    String ACTION = "action";

    @Retention(RetentionPolicy.SOURCE)
    @interface MessageStatus {
    }

    /**
     * New user queries are saved with this status before any bot response arrives.
     */
    String PENDING = "pending";
    String FAILED = "failed";
    String SUCCESS = "success";

    @NonNull
    String getGuid();

    @Nullable
    String getIntent();

    String getMessageType();

    String getMessageStatus();

    @NonNull
    Date getSentTimestamp();

    @NonNull
    Date getReceivedTimestamp();

    @NonNull
    String getSenderGuid();

    @NonNull
    String getRecipientGuid();

    @Nullable
    String getText();

    /**
     * Non-null payload whose type is fixed by the implementation's type argument.
     */
    @NonNull
    T getData();
}
