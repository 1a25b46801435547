package com.pritelor.player.service;

import android.os.IBinder;

/**
 * A service playing one audio item in the background with a media notification. It is started with
 * the intents of an {@link AudioServiceLaunchData} and bound for control through its
 * {@link AudioServiceBinder}.
 */
public interface AudioService {

    /** What a bound client can read and control. */
    interface AudioServiceBinder extends IBinder {
        String getTitle();

        String getSubtitle();

        void setAudioEventListener(AudioEventListener listener);

        boolean isPrepared();

        /** An ExoPlayer.STATE_* value. */
        int getState();

        void setPlayWhenReady(boolean playWhenReady);

        boolean getPlayWhenReady();

        int getBufferPercentage();

        long getCurrentPosition();

        /** Duration in ms, -1 while unknown. */
        long getDuration();

        /**
         * Milliseconds, the same scale as getCurrentPosition and getDuration.
         */
        void seekTo(long timeMillis);

        void cancelAudio();
    }
}
