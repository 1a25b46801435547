package com.selbero.azimov.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritelor.core.model.Product;
import com.pritelor.player.service.AudioServiceManager;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MediaPlayerController;
import com.selbero.azimov.util.Util;

/**
 * Follows the audio service while the screen is resumed: when audio plays, a stop button is shown
 * in the screen's bottom bar (R.id.bbv_bottom_bar); it is removed when the audio stops.
 */
public class MediaPlayerControllerImpl implements MediaPlayerController, AudioServiceManager.EventListener {

    private View mRoot;
    private Activity mActivity;
    private Button mStopButton;

    public MediaPlayerControllerImpl(View root, Activity activity) {
        mRoot = root;
        mActivity = activity;
    }

    private void showPlayer(final boolean playing) {
        // Service events may come from any thread.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup bar = mRoot == null ? null : (ViewGroup) mRoot.findViewById(R.id.bbv_bottom_bar);
                if (bar == null || mActivity == null) {
                    return;
                }
                if (playing && mStopButton == null) {
                    mStopButton = new Button(mActivity);
                    mStopButton.setText(R.string.audio_stop);
                    mStopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Product.getInstance().getAudioServiceManager().stopCurrentService();
                        }
                    });
                    bar.addView(mStopButton);
                    bar.setVisibility(View.VISIBLE);
                } else if (!playing && mStopButton != null) {
                    bar.removeView(mStopButton);
                    mStopButton = null;
                    if (bar.getChildCount() == 0) {
                        bar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onAudioServiceStarted(@NonNull AudioServiceManager.AudioServiceType audioServiceType) {
        showPlayer(true);
    }

    @Override
    public void onAudioServiceStopped(@NonNull AudioServiceManager.AudioServiceType audioServiceType) {
        showPlayer(false);
    }

    @Override
    public void onResume() {
        final AudioServiceManager manager = Product.getInstance().getAudioServiceManager();
        manager.addEventListener(this);
        showPlayer(manager.getCurrentServiceType() != null);
    }

    @Override
    public void onPause() {
        Product.getInstance().getAudioServiceManager().removeEventListener(this);
    }

    @Override
    public void onDestroy() {
        mRoot = null;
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
        return false;
    }
}
