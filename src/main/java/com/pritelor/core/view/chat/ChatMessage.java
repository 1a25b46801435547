package com.pritelor.core.view.chat;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.reactivex.Flowable;

/**
 * One row of a chat screen. The optional data stream carries the message's later state (status
 * changes, action target, compound entries).
 */
public class ChatMessage {

    /** Message types; a user's own message has FLAG_USER set on top of its type. */
    public static final int TYPE_ACTION = 256;
    public static final int TYPE_SUGGESTION = 4096;
    /**
     * Bit 24, above every type value, so TYPE_ACTION | FLAG_USER is 0x01000100 and getType still
     * returns 256.
     */
    public static final int FLAG_USER = 0x01000000;

    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_FAILED = "failed";

    private final String mGuid;
    private final Uri mAvatar;
    private final int mIconRes;
    private final int mMessageType;
    private final String mText;
    private final String mStatus;
    private final Flowable<ChatMessageData> mData;

    public ChatMessage(@NonNull String guid, @NonNull String senderGuid, @Nullable Uri avatar, @DrawableRes int iconRes,
                       int messageType, @Nullable String text, @NonNull String status,
                       @Nullable Flowable<ChatMessageData> data) {
        mGuid = guid;
        mAvatar = avatar;
        mIconRes = iconRes;
        mMessageType = messageType;
        mText = text;
        mStatus = status;
        mData = data;
    }

    @NonNull
    public String getGuid() {
        return mGuid;
    }

    @Nullable
    public Uri getAvatar() {
        return mAvatar;
    }

    /** Placeholder icon shown when there is no avatar. */
    @DrawableRes
    public int getIconRes() {
        return mIconRes;
    }

    /** The type without the user flag. */
    public int getType() {
        // Clears only the flag bit; any other high bits remain.
        return mMessageType & ~FLAG_USER;
    }

    public boolean isUserMessage() {
        return (mMessageType & FLAG_USER) != 0;
    }

    @Nullable
    public String getText() {
        return mText;
    }

    @NonNull
    public String getStatus() {
        return mStatus;
    }

    @Nullable
    public Flowable<ChatMessageData> getData() {
        // Null when no later state is delivered.
        return mData;
    }
}
