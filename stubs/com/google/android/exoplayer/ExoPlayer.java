// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer:exoplayer r1.5.x): the playback state
// constants, which the app's own MediaPlayer-based player reports.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
