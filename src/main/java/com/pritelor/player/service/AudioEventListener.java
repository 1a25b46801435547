package com.pritelor.player.service;

/**
 * Playback events of a bound {@link AudioService}.
 */
public interface AudioEventListener {

    /** @param state an ExoPlayer.STATE_* value */
    void onStateChanged(int state, boolean playWhenReady);

    /**
     * Unlike the player's listener, onStateChanged here takes the state before playWhenReady.
     */
    void onError(Exception error);
}
