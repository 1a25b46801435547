/*
 * Keeps a small player in the screen's bottom bar in step with the app's audio service while the
 * screen is resumed. onResume registers with the audio service manager and binds at once if audio
 * is already running. Later started and stopped events are moved to the UI thread and bind or
 * unbind. When the service connects, it gets the event listener, the player view is inflated and a
 * one-second refresh loop starts. unbind undoes all of this and removes the player; onPause and
 * onDestroy both call it.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.pritelor.player.service.AudioEventListener;
import com.pritelor.player.service.AudioService;
import com.pritelor.player.service.AudioServiceManager;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MediaPlayerController;
import com.selbero.azimov.util.Util;

/**
 * Follows the audio service while the screen is resumed: it binds to the running audio service and
 * shows a player in the screen's bottom bar (R.id.bbv_bottom_bar) with the title, play/pause, a seek
 * bar with position and duration, and a cancel button. The player is removed when the audio stops.
 * Errors of the bound service are shown in a dialog.
 */
public class MediaPlayerControllerImpl implements MediaPlayerController, AudioServiceManager.EventListener {

    /**
     * One second, so the elapsed-time label moves by one step per tick.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    /**
     * The bottom bar is looked up under this view; it is null after onDestroy.
     */
    private View mRoot;
    private Activity mActivity;
    /**
     * Non-null only while the player is in the bar; showPlayer checks it so the player is never
     * added twice.
     */
    private View mPlayer;
    /**
     * Set from a successful bindService until unbind, so unbindService runs only for a live
     * binding.
     */
    private boolean mBound;
    private AudioService.AudioServiceBinder mBinder;
    /**
     * Bound to the main looper, so every tick touches views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updatePlayer();
            // The loop ends on its own once the binder is cleared, for example after a disconnect.
            if (mBinder != null) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after unbind has cleared mBound, or a binder of another
            // type, is ignored.
            if (!mBound || !(service instanceof AudioService.AudioServiceBinder)) {
                return;
            }
            mBinder = (AudioService.AudioServiceBinder) service;
            mBinder.setAudioEventListener(mAudioEventListener);
            showPlayer();
            // Any pending tick is removed before one is run now, so only one loop is ever
            // scheduled.
            mHandler.removeCallbacks(mUpdate);
            mUpdate.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mBound stays set here, so a later unbind still releases the binding.
            mBinder = null;
            hidePlayer();
        }
    };

    private final AudioEventListener mAudioEventListener = new AudioEventListener() {
        @Override
        public void onStateChanged(int state, boolean playWhenReady) {
            // A state change refreshes the player at once instead of waiting for the next tick.
            updatePlayer();
        }

        @Override
        public void onError(Exception error) {
            // The dialog needs a live activity; after onDestroy or while finishing, the error is
            // not shown.
            if (mActivity != null && !mActivity.isFinishing()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(mBinder == null ? null : mBinder.getTitle())
                        .setMessage(R.string.audio_error_message)
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        }
    };

    public MediaPlayerControllerImpl(View root, Activity activity) {
        mRoot = root;
        mActivity = activity;
    }

    /** Binds to the running service of the type; the player shows once it is connected. */
    private void bind(AudioServiceManager.AudioServiceType type) {
        // Unbinding first means switching service types never leaves two bindings or two players.
        unbind();
        // bindService's result is kept so unbind only releases a binding that was made.
        if (mActivity != null) {
            // No BIND_AUTO_CREATE: the binding follows the started service and never keeps it alive.
            mBound = mActivity.bindService(new Intent(mActivity, type.serviceClass), mConnection, 0);
        }
    }

    private void unbind() {
        mHandler.removeCallbacks(mUpdate);
        if (mBinder != null) {
            // Detached so the service stops calling into this controller.
            mBinder.setAudioEventListener(null);
            mBinder = null;
        }
        if (mBound) {
            mBound = false;
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the mBound check.
            mActivity.unbindService(mConnection);
        }
        // The player is removed even when no binding was made.
        hidePlayer();
    }

    private ViewGroup getBar() {
        // A null root gives a null bar, which showPlayer and hidePlayer treat as nothing to do.
        return mRoot == null ? null : (ViewGroup) mRoot.findViewById(R.id.bbv_bottom_bar);
    }

    private void showPlayer() {
        final ViewGroup bar = getBar();
        if (bar == null || mActivity == null || mPlayer != null) {
            return;
        }
        mPlayer = LayoutInflater.from(mActivity).inflate(R.layout.bottom_bar_media_player, bar, false);
        mPlayer.findViewById(R.id.media_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    // Only flips playWhenReady; the icon follows on the next state change or tick.
                    mBinder.setPlayWhenReady(!mBinder.getPlayWhenReady());
                }
            }
        });
        mPlayer.findViewById(R.id.media_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.cancelAudio();
                }
            }
        });
        ((SeekBar) mPlayer.findViewById(R.id.media_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in updatePlayer also lands here with fromUser false, so only user
                // drags seek, and refreshes never feed back into the service.
                if (fromUser && mBinder != null) {
                    mBinder.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.addView(mPlayer);
        // The bar may have been set to GONE by hidePlayer when it last emptied.
        bar.setVisibility(View.VISIBLE);
    }

    private void hidePlayer() {
        final ViewGroup bar = getBar();
        if (bar != null && mPlayer != null) {
            bar.removeView(mPlayer);
            // The bar is hidden only when the player was its last child.
            if (bar.getChildCount() == 0) {
                bar.setVisibility(View.GONE);
            }
        }
        mPlayer = null;
    }

    /** Shows the title, play/pause, position and duration (ms, -1 while unknown) of the bound service. */
    private void updatePlayer() {
        if (mPlayer == null || mBinder == null) {
            return;
        }
        final long duration = mBinder.getDuration();
        final long position = mBinder.getCurrentPosition();
        final boolean playing = mBinder.getPlayWhenReady();

        ((TextView) mPlayer.findViewById(R.id.media_title)).setText(mBinder.getTitle());
        final ImageButton playPause = (ImageButton) mPlayer.findViewById(R.id.media_play_pause);
        playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPause.setContentDescription(mActivity.getString(playing ? R.string.audio_pause : R.string.audio_play));
        final SeekBar seekBar = (SeekBar) mPlayer.findViewById(R.id.media_seek_bar);
        // An unknown duration of -1 disables seeking and sets the maximum to 0.
        seekBar.setEnabled(duration > 0);
        seekBar.setMax((int) Math.max(duration, 0));
        // Times are in ms. For example, position 75000 and duration 200000 give "01:15 / 03:20",
        // and an unknown duration gives "01:15 / --:--".
        seekBar.setProgress((int) position);
        ((TextView) mPlayer.findViewById(R.id.media_time)).setText(DateUtils.formatElapsedTime(position / 1000)
                + " / " + (duration < 0 ? "--:--" : DateUtils.formatElapsedTime(duration / 1000)));
    }

    @Override
    public void onAudioServiceStarted(@NonNull final AudioServiceManager.AudioServiceType audioServiceType) {
        // Service events may come from any thread.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bind(audioServiceType);
            }
        });
    }

    @Override
    public void onAudioServiceStopped(@NonNull AudioServiceManager.AudioServiceType audioServiceType) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unbind();
            }
        });
    }

    @Override
    public void onResume() {
        final AudioServiceManager manager = Product.getInstance().getAudioServiceManager();
        // The listener is added before the current type is read, so a service running now or
        // starting later is both caught.
        manager.addEventListener(this);
        if (manager.getCurrentServiceType() != null) {
            bind(manager.getCurrentServiceType());
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before unbinding, so no started event can rebind while paused.
        Product.getInstance().getAudioServiceManager().removeEventListener(this);
        unbind();
    }

    @Override
    public void onDestroy() {
        unbind();
        mRoot = null;
        // With no activity, later bind, showPlayer and error dialogs do nothing.
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
    }

    @Override
    public void onRestore(Bundle savedState) {
    }

    @Override
    public void onSave(Bundle stateToSave) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public boolean onBackPress() {
        // Back presses are never consumed here.
        return false;
    }
}
