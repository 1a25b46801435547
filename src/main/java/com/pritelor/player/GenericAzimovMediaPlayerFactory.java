/*
 * Adapts android.media.MediaPlayer to AzimovMediaPlayer. prepare() creates the platform player and
 * starts async preparation. Its callbacks then move a mirrored ExoPlayer state through PREPARING,
 * READY, BUFFERING and ENDED, and every change is posted to the listener on the main looper
 * together with the playWhenReady flag. Seeks and the play flag given before preparation finishes
 * are stored and applied in onPrepared, and release() drops the player and any callbacks still
 * queued.
 */
package com.pritelor.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.pritelor.core.util.Log;

import java.io.IOException;

/**
 * Builds players that play through android.media.MediaPlayer.
 */
public class GenericAzimovMediaPlayerFactory implements AzimovMediaPlayerFactory {

    @Override
    public AzimovMediaPlayer getMediaPlayer(Context context, Uri uri, int contentType) {
        // contentType is ignored; every uri goes to the platform player.
        return new PlatformMediaPlayer(context, uri);
    }

    /**
     * android.media.MediaPlayer behind the AzimovMediaPlayer interface. Like ExoPlayer 1.x, it
     * reports state changes asynchronously on the main thread, also when only playWhenReady changes.
     */
    static class PlatformMediaPlayer implements AzimovMediaPlayer, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnBufferingUpdateListener {

        private static final String TAG = PlatformMediaPlayer.class.getSimpleName();

        private final Context mContext;
        private final Uri mUri;
        /**
         * Posting through this handler puts every listener callback on the main thread, whatever
         * thread changed the state.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private MediaPlayer mPlayer;
        private EventListener mListener;
        private int mState = ExoPlayer.STATE_IDLE;
        private boolean mPrepared;
        private boolean mPlayWhenReady;
        /**
         * -1 means no seek is waiting.
         */
        private long mPendingSeekMs = -1;
        private int mBufferedPercentage;

        PlatformMediaPlayer(Context context, Uri uri) {
            // The application context is kept, when there is one, so the player does not hold on
            // to an activity.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mUri = uri;
        }

        @Override
        public void setListener(EventListener listener) {
            mListener = listener;
        }

        @Override
        public void prepare() {
            // While a player exists a second call does nothing; after release() a new one is
            // built.
            if (mPlayer != null) {
                return;
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            setState(ExoPlayer.STATE_PREPARING);
            try {
                mPlayer.setDataSource(mContext, mUri);
                mPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "prepare " + mUri, e);
                // The listener then sees PREPARING followed by the error, and mPlayer stays set,
                // so prepare() remains a no-op until release().
                notifyError(e);
            }
        }

        @Override
        public void release() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            mPrepared = false;
            mState = ExoPlayer.STATE_IDLE;
            // Clears callbacks already posted but not yet run, so none arrive after release; the
            // play flag and a pending seek survive.
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            if (mPlayWhenReady == playWhenReady) {
                return;
            }
            mPlayWhenReady = playWhenReady;
            if (mPrepared) {
                // Playback starts only in READY; in other states just the flag changes, and
                // onPrepared or a seek after the end reads it later.
                if (playWhenReady && mState == ExoPlayer.STATE_READY) {
                    mPlayer.start();
                } else if (!playWhenReady && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
            // Posted even before preparation, so listeners see flag changes at any time.
            notifyState();
        }

        @Override
        public boolean getPlayWhenReady() {
            return mPlayWhenReady;
        }

        @Override
        public void seekTo(long positionMs) {
            if (!mPrepared) {
                // Only the latest early seek is kept.
                mPendingSeekMs = positionMs;
                return;
            }
            // MediaPlayer takes int milliseconds; the long is narrowed by the cast.
            mPlayer.seekTo((int) positionMs);
            if (mState == ExoPlayer.STATE_ENDED) {
                // a seek after the end makes the media playable again
                setState(ExoPlayer.STATE_READY);
                if (mPlayWhenReady) {
                    mPlayer.start();
                }
            }
        }

        @Override
        public void setVolume(float volume) {
            if (mPlayer != null) {
                mPlayer.setVolume(volume, volume);
            }
        }

        @Override
        public long getDuration() {
            if (!mPrepared) {
                return -1;
            }
            final int duration = mPlayer.getDuration();
            // Any negative value the platform reports becomes -1, the unknown marker.
            return duration < 0 ? -1 : duration;
        }

        @Override
        public long getCurrentPosition() {
            return mPrepared ? mPlayer.getCurrentPosition() : 0;
        }

        @Override
        public int getState() {
            return mState;
        }

        @Override
        public int getBufferedPercentage() {
            if (!mPrepared) {
                return 0;
            }
            // Local files report no buffering: they are all there.
            final String scheme = mUri.getScheme();
            // Example: an https uri reports the last onBufferingUpdate percent, while a file or
            // content uri always reports 100.
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? mBufferedPercentage : 100;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            // The stored seek runs before start(), and READY is posted only after both, so
            // listeners first hear READY with the media already positioned.
            if (mPendingSeekMs >= 0) {
                mp.seekTo((int) mPendingSeekMs);
                mPendingSeekMs = -1;
            }
            if (mPlayWhenReady) {
                mp.start();
            }
            setState(ExoPlayer.STATE_READY);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            setState(ExoPlayer.STATE_ENDED);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            notifyError(new Exception("MediaPlayer error " + what + "/" + extra + " for " + mUri));
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(ExoPlayer.STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(ExoPlayer.STATE_READY);
            }
            // Other info codes are ignored and reported as unhandled.
            return false;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mBufferedPercentage = percent;
        }

        private void setState(int state) {
            mState = state;
            notifyState();
        }

        private void notifyState() {
            // Values are read now, so each posted callback reports the state at the time of the
            // change, not at delivery.
            final boolean playWhenReady = mPlayWhenReady;
            final int state = mState;
            mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onStateChanged(playWhenReady, state);
                }
            });
        }

        private void notifyError(final Exception error) {
            // Only the error is posted; no state callback reports this drop to IDLE.
            mState = ExoPlayer.STATE_IDLE;
            mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onError(error);
                }
            });
        }
    }
}
