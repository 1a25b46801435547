package com.pritelor.player;

import android.content.Context;
import android.net.Uri;

/**
 * Builds the player for a media uri.
 */
public interface AzimovMediaPlayerFactory {

    /**
     * @param contentType kind of media (0 = other / progressive file or stream)
     */
    AzimovMediaPlayer getMediaPlayer(Context context, Uri uri, int contentType);
}
