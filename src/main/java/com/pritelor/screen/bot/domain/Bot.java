package com.pritelor.screen.bot.domain;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * A chat bot as the screen shows it.
 */
public interface Bot {

    String getGuid();

    long getId();

    /**
     * May be null. DataBot keeps the avatar as a url or drawable name string.
     */
    @Nullable
    Uri getAvatar();
}
