package com.selbero.azimov.controllers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import java.lang.ref.WeakReference;

/**
 * Loading dialogs for callers that hold no activity. The dialog is shown in the activity that is
 * currently resumed, which is tracked through activity lifecycle callbacks.
 */
public class DialogController {

    private static final String TAG_LOADING = "DialogController.loading";
    private static final String ARG_TITLE = "title";
    private static final String ARG_THEME = "theme";

    /**
     * Weak, so a finished activity can be collected. It starts as an empty reference, so get()
     * always works.
     */
    private static WeakReference<FragmentActivity> sCurrentActivity = new WeakReference<>(null);
    /**
     * Written only under the class lock in trackActivities.
     */
    private static boolean sTracking;

    /**
     * Starts tracking the resumed activity; the host activities call this from onCreate, so it is
     * registered before their first onResume. Later calls do nothing.
     */
    public static synchronized void trackActivities(Activity activity) {
        if (activity instanceof FragmentActivity) {
            // Set right away, because the callbacks only report the next onResume.
            sCurrentActivity = new WeakReference<>((FragmentActivity) activity);
        }
        if (!sTracking) {
            sTracking = true;
            // One Tracker for the whole application. It is never unregistered.
            activity.getApplication().registerActivityLifecycleCallbacks(new Tracker());
        }
    }

    /** The resumed activity, or null. */
    @Nullable
    public static FragmentActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    /**
     * @param theme a dialog theme resource, 0 for the default one
     * @return a loading dialog that is not shown yet
     */
    public static DialogFragment getLoadingDialogFragment(String title, int theme) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_THEME, theme);
        fragment.setArguments(args);
        return fragment;
    }

    public static DialogFragment showLoadingDialog() {
        // Theme 0 selects the default dialog theme.
        return showLoadingDialog(Controller.getContext().getString(R.string.loading), 0);
    }

    /**
     * Shows a loading dialog in the current activity. Without a resumed activity the dialog is
     * returned unshown, so callers can still dismiss it.
     */
    public static DialogFragment showLoadingDialog(String title, int theme) {
        DialogFragment fragment = getLoadingDialogFragment(title, theme);
        FragmentActivity activity = sCurrentActivity.get();
        // Without a resumed or live activity, nothing is added.
        if (activity != null && !activity.isFinishing()) {
            // commitAllowingStateLoss lets the dialog be added after the activity saved its state.
            // The dialog may then be missing after a restore.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragment, TAG_LOADING)
                    .commitAllowingStateLoss();
        }
        return fragment;
    }

    public static class LoadingDialogFragment extends DialogFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setStyle must run before the dialog is created, hence onCreate. With 0, the style's
            // own theme is used.
            setStyle(STYLE_NORMAL, getArguments().getInt(ARG_THEME));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getTheme returns the theme set in onCreate.
            ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setIndeterminate(true);
            dialog.setMessage(getArguments().getString(ARG_TITLE));
            return dialog;
        }
    }

    private static class Tracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof FragmentActivity) {
                sCurrentActivity = new WeakReference<>((FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only when the paused activity is still the tracked one, so an activity that
            // already resumed is not dropped.
            if (sCurrentActivity.get() == activity) {
                sCurrentActivity.clear();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
