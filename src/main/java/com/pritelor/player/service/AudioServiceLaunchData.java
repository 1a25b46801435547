package com.pritelor.player.service;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * What to play: the intent that starts the matching {@link AudioService}.
 */
public interface AudioServiceLaunchData {

    /**
     * Must not return null; callers start the service with this intent.
     */
    @NonNull
    Intent getIntent();
}
