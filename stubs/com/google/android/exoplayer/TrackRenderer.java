// Stand-in for ExoPlayer 1.x: TrackRenderer, named only as a type by RendererManager.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
