package com.pritelor.player.renderer;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Interface for classes which handle the creation and maintenance/release of renderers for video,
 * media files etc.
 */
public interface RendererManager {

    /** States that the renderer manager can be in given build/release renderer requests */
    @IntDef({STATE_IDLE, STATE_RENDERERS_BUILDING, STATE_RENDERERS_BUILT})
    @Retention(RetentionPolicy.SOURCE)
    @interface RendererManagerState {}

    /** Idle state - no renderers have been requested to be built or released, none have been built */
    public static final int STATE_IDLE = 0;

    /** Renderers build request made, process is currently ongoing in the background */
    public static final int STATE_RENDERERS_BUILDING = 1;

    /** Renderers build process complete and passed to the listener */
    public static final int STATE_RENDERERS_BUILT = 2;

    /** Defines renderer indices for the public methods */
    @IntDef({TYPE_VIDEO, TYPE_AUDIO, TYPE_TEXT, TYPE_METADATA})
    @Retention(RetentionPolicy.SOURCE)
    @interface RendererType {}

    /** Specifies that a video renderer is requested */
    public static final int TYPE_VIDEO = 0;

    /** Specifies that an audio renderer is requested */
    public static final int TYPE_AUDIO = 1;

    /** Specifies that a text renderer is requested */
    public static final int TYPE_TEXT = 2;

    /** Specifies that a metadata renderer is requested */
    public static final int TYPE_METADATA = 3;

    /** Listener for notifying of renderer builds/errors etc */
    public interface EventListener {

        /**
         * Notifies the listener of a change in the renderer manager state
         *
         * @param rendererManagerState the new state
         */
        void onStateChanged(@RendererManagerState int rendererManagerState);

        /**
         * Notifies the listener of new subtitle cues
         *
         * @param subtitleCues the subtitle cues
         */
        void onSubtitleCues(List<Cue> subtitleCues);

        /**
         * Notifies the listener of an internal exception building the renderers
         *
         * @param exception the exception thrown
         */
        void onRendererBuildError(Exception exception);

        /**
         * Notifies the listener that the renderers have been built
         *
         * @param trackRenderers array of track renderers
         */
        void onRenderersBuilt(TrackRenderer[] trackRenderers);

        /**
         * Notifies the listener of a change in the video size
         *
         * @param width the width of the video in pixels
         * @param height the height of the video in pixels
         * @param unappliedRotationDegrees unapplied degrees needed for rotation
         * @param pixelWidthHeightRatio the pixel width/height ratio
         */
        void onVideoSizeChanged(int width,
                                int height,
                                int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /**
     * Sets the listener for state changes and other events
     *
     * @param eventListener the listener to pass events to
     */
    void setListener(EventListener eventListener);

    /**
     * Builds the list of renderers to be used by the media player
     */
    void buildRenderers();

    /**
     * Cancels an ongoing renderer build process if possible
     */
    void cancelBuild();

    /**
     * Gets the renderer at the specified index, if any is present.
     *
     * @param index the index of the renderer in the renderers array
     *
     * @return the renderer at the specified index, null otherwise
     */
    @Nullable
    TrackRenderer getRenderer(@RendererType int index);

    /**
     * Gets the renderer count
     *
     * @return the renderer count
     */
    int getRendererCount();

    /**
     * Releases the renderer manager
     */
    void release();

    /**
     * Gets the current state of the renderer manager.
     */
    @RendererManagerState
    int getState();
}
