package com.selbero.azimov.interfaces;

/**
 * Follows the audio player for a screen during its life cycle
 */
public interface MediaPlayerController extends LifeCycleObserver {
}
