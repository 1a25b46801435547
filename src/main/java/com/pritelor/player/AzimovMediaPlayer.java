/*
 * Player contract in terms of ExoPlayer 1.x: state values, cue lists and an event listener that
 * receives state, video size, subtitle and error events.
 */
package com.pritelor.player;

import com.google.android.exoplayer.text.Cue;

import java.util.List;

/**
 * A media player reporting ExoPlayer 1.x playback states (ExoPlayer.STATE_*).
 */
public interface AzimovMediaPlayer {

    interface EventListener {
        /**
         * The flag and the state arrive together, so a listener can tell paused from playing in
         * one call.
         */
        void onStateChanged(boolean playWhenReady, int state);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onSubtitleCues(List<Cue> cues);

        void onError(Exception error);
    }

    void setListener(EventListener listener);

    void prepare();

    void release();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void setVolume(float volume);

    /** Duration in ms, -1 while unknown. */
    long getDuration();

    long getCurrentPosition();

    int getState();

    int getBufferedPercentage();
}
