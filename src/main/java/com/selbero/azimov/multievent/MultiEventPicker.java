package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.Loader;
import com.selbero.azimov.model.Model;

/**
 * Event switch of multi-event builds (side-menu event row): leaves the current event and starts
 * the app over from the launch screen, which opens the event chosen there (the default event
 * when none is chosen).
 */
public class MultiEventPicker {

    private final Activity mActivity;

    public MultiEventPicker(Activity activity) {
        mActivity = activity;
    }

    public void launchPicker() {
        Model.clearCurrentPid();
        mActivity.startActivity(new Intent(mActivity, Loader.getLoaderClass())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mActivity.finish();
    }
}
