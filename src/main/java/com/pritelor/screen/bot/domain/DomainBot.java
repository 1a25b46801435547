/*
 * Immutable bot value holding a guid, a numeric id and an avatar Uri that may be null, each
 * returned exactly as passed to the constructor.
 */
package com.pritelor.screen.bot.domain;

import android.net.Uri;
import android.support.annotation.Nullable;

public class DomainBot implements Bot {
    private final String mGuid;
    private final long mId;
    private final Uri mAvatar;

    public DomainBot(String guid, long id, String name, @Nullable Uri avatar) {
        mGuid = guid;
        mId = id;
        mAvatar = avatar;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Nullable
    @Override
    public Uri getAvatar() {
        return mAvatar;
    }
}
