package com.pritelor.core.view.chat;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * State of a chat message delivered after it was first shown: its status, and for rich messages
 * the action target or the list of entries.
 */
public class ChatMessageData {

    private final String mStatus;
    private final String mText;
    private final Uri mUri;
    private final List<Item> mItems;

    /**
     * @param text text that replaces the message text, or null to keep it
     * @param uri  target of an action message, or null
     */
    public ChatMessageData(@NonNull String status, @Nullable String text, @Nullable Uri uri, @NonNull List<Item> items) {
        mStatus = status;
        mText = text;
        mUri = uri;
        // The list is kept as passed, so later changes to the caller's list show through getItems.
        mItems = items;
    }

    @NonNull
    public String getStatus() {
        return mStatus;
    }

    @Nullable
    public String getText() {
        return mText;
    }

    @Nullable
    public Uri getUri() {
        return mUri;
    }

    @NonNull
    public List<Item> getItems() {
        // Never null; pass an empty list for messages without entries.
        return mItems;
    }

    /**
     * One entry of a compound message, opened through its link.
     */
    public static class Item {
        private final String mTitle;
        private final String mSubtitle;
        private final Uri mLink;

        public Item(String title, @Nullable String subtitle, @Nullable Uri link) {
            mTitle = title;
            mSubtitle = subtitle;
            mLink = link;
        }

        public String getTitle() {
            return mTitle;
        }

        @Nullable
        public String getSubtitle() {
            return mSubtitle;
        }

        @Nullable
        public Uri getLink() {
            return mLink;
        }
    }
}
