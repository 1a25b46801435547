package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * General representation of a message sent to a bot or bot message received.
 *
 */
public class BotMessage {

    static final String SUCCESS = "success";
    static final String PENDING = "pending";
    static final String FAILED = "failed";

    static final String SIMPLE = "simple";
    static final String COMPOUND = "compound";
    static final String SUGGESTION = "suggestion";
    static final String ACTION = "action";

    private final Long id;
    private final String guid;
    private final String requestStatus;
    private final String type;
    private final String intent;
    private final Date receivedTimestamp;
    private final Date sentTimestamp;
    private final String recipientId;
    private final String senderId;
    private final String text;
    @NonNull
    private final BotMessageData data;

    BotMessage(Long id, @NonNull String guid, @NonNull String requestStatus, @NonNull String type, @Nullable String intent,
                      @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
                      @NonNull String recipientId, @NonNull String senderId,
                      @Nullable String text, @Nullable BotMessageData data) {
        this.id = id;
        this.guid = guid;
        this.requestStatus = requestStatus;
        this.type = type;
        this.intent = intent;
        this.receivedTimestamp = receivedTimestamp;
        this.sentTimestamp = sentTimestamp;
        this.recipientId = recipientId;
        this.senderId = senderId;
        this.text = text;
        // A null data argument is replaced here, so getData() never returns null and callers can
        // serialize without a check.
        this.data = data == null ? new EmptyBotMessageData() : data;
    }

    /**
     * Copies every field of an unsaved message and attaches the primary key produced by a database
     * insert or lookup.
     */
    BotMessage(long id, BotMessage message) {
        this.id = id;
        this.guid = message.guid;
        this.requestStatus = message.requestStatus;
        this.type = message.type;
        this.intent = message.intent;
        this.receivedTimestamp = message.receivedTimestamp;
        this.sentTimestamp = message.sentTimestamp;
        this.recipientId = message.recipientId;
        this.senderId = message.senderId;
        this.text = message.text;
        this.data = message.data;
    }

    public BotMessage(@NonNull String guid, @NonNull String requestStatus, @NonNull String type, @Nullable String intent,
                      @NonNull Date receivedTimestamp, @NonNull Date sentTimestamp,
                      @NonNull String recipientId, @NonNull String senderId,
                      @Nullable String text, @Nullable BotMessageData data) {
        // The id is left null, so the message counts as not yet persisted.
        this(null, guid, requestStatus, type, intent, receivedTimestamp, sentTimestamp, recipientId, senderId, text, data);
    }

    /**
     * Fetch the primary key for the message, if it has been persisted in the database.
     *
     * @return The primary key or {@code null} if this message hasn't been persisted.
     */
    @Nullable
    public Long getId() {
        return id;
    }

    /**
     * Fetch the globally unique id for this message.
     *
     * @return The globally unique identifier
     */
    @NonNull
    public String getGuid() {
        return guid;
    }

    /**
     * Fetch the status of the message.
     *
     * One of SUCCESS, FAILED, or PENDING
     *
     * @return The status of the message
     */
    @NonNull
    @MessageStatus
    public String getRequestStatus() {
        return requestStatus;
    }

    /**
     * Fetch the type of the message.
     *
     * One of SIMPLE, COMPOUND, SUGGESTION, or ACTION
     *
     * @return The type of the message
     */
    @NonNull
    @MessageType
    public String getType() {
        return type;
    }

    /**
     * Fetch the intent of the message.
     *
     * @return The intent of the message or {@code null}
     */
    @Nullable
    public String getIntent() {
        return intent;
    }

    /**
     * Fetch the timestamp that this message was received.
     *
     * @return Timestamp for when the message was received
     */
    @NonNull
    public Date getReceivedTimestamp() {
        return receivedTimestamp;
    }

    /**
     * Fetch the timestamp that this message was sent.
     *
     * @return Timestamp for when the message was sent
     */
    @NonNull
    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    /**
     * Fetch the global unique id of the recipient of this message.
     *
     * @return Global unique id of the recipient
     */
    @NonNull
    public String getRecipientGuid() {
        return recipientId;
    }

    /**
     * Fetch the global unique id of the sender of this message.
     *
     * @return Global unique id of the sender
     */
    @NonNull
    public String getSenderGuid() {
        return senderId;
    }

    /**
     * Fetch the text associated with this message.
     *
     * @return The text for this message
     */
    @Nullable
    public String getText() {
        return text;
    }

    /**
     * Fetch the data associated with this message.
     *
     * @return The data for this message.
     */
    @NonNull
    public BotMessageData getData() {
        return data;
    }

    /**
     * Compile-time check only: with SOURCE retention nothing is enforced at run time, so a stored
     * row may still carry any string.
     */
    @StringDef({SIMPLE, COMPOUND, SUGGESTION, ACTION})
    @Retention(RetentionPolicy.SOURCE)
    @interface MessageType { }

    /**
     * The three request states a message can be in; like MessageType, this is checked only by
     * lint, not at run time.
     */
    @StringDef({PENDING, FAILED, SUCCESS})
    @Retention(RetentionPolicy.SOURCE)
    @interface MessageStatus { }

}
