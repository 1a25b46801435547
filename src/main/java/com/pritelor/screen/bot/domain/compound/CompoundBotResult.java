package com.pritelor.screen.bot.domain.compound;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One result of a compound reply: an event-database object with the title and subtitle a row shows and the
 * in-app nav that opens it.
 */
public class CompoundBotResult {
    /**
     * Type and serial identify the database object. They are all that buildMessageData writes
     * back, so a result survives storage only through them.
     */
    private final String mType;
    private final long mSerial;
    private final String mTitle;
    private final String mSubtitle;
    /**
     * The object's Nav as a Uri. Tapping the row opens it.
     */
    private final Uri mLink;

    public CompoundBotResult(@NonNull String type, long serial, String title, @Nullable String subtitle,
                             @NonNull Uri link) {
        mType = type;
        mSerial = serial;
        mTitle = title;
        mSubtitle = subtitle;
        mLink = link;
    }

    @NonNull
    public String getType() {
        return mType;
    }

    public long getSerial() {
        return mSerial;
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getSubtitle() {
        return mSubtitle;
    }

    @NonNull
    public Uri getLink() {
        return mLink;
    }
}
