package com.pritelor.core.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Utils to work with Android OS Activities and Views.
 */
public class ActivityUtil {

    /**
     * Keyed by request code: a second registration with the same code replaces the first listener.
     * Static, so entries outlive the activity that registered them.
     */
    private static final HashMap<Integer, IActivityResultListener> sActivityResultListeners = new HashMap<Integer, IActivityResultListener>();

    /**
     * Result listener
     */
    public interface IActivityResultListener {
        void onActivityResult(@NonNull Activity hostActivity, int requestCode,
                int resultCode, Intent data);
    }

    /**
     * AppCompat action bars use the app's own "action_bar" id; the framework bar uses the
     * "android" package. Returns null when no such view exists.
     */
    public static ViewGroup getActionBarView(@NonNull Activity activity) {
        String packageName = activity instanceof AppCompatActivity ? activity.getPackageName() : "android";

        int id = activity.getResources().getIdentifier("action_bar", "id", packageName);
        return (ViewGroup)activity.findViewById(id);
    }

    /**
     * The fragment argument is not used.
     */
    public static void addDebugGestureListener(@NonNull final Activity activity, @NonNull Fragment fragment) {
        final ViewGroup actionBar = getActionBarView(activity);

        if (actionBar != null) {

            actionBar.setOnTouchListener(new View.OnTouchListener() {
                // The double-tap override only defers to the default behaviour.
                private GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return super.onDoubleTap(e);
                    }

                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("TEST", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                    gestureDetector.onTouchEvent(event);
                    // Returning true consumes every touch on the action bar, so its own views no
                    // longer get touch events through this listener.
                    return true;
                }
            });


        }
    }


    /**
     * Launches an activity to get result with automatic listener (works even if
     * original activity is deleted by Android OS), handle result
     * {@link #handleListenedActivityResult(Activity, int, int, Intent)}. Note
     * listener must be independent object, inner class won't work for that. It
     * is recommended to make inner static class that implements callback.
     */
    public static void startActivityForResult(@NonNull Activity activity, @NonNull Intent intent, int requestCode,
                                              @NonNull IActivityResultListener listener) {
        // An Activity listener is rejected and only logged; the intent is not started in that
        // case.
        if (listener instanceof Activity) {
            Log.e(activity, Log.currentMethodName()
                    + ": won't work, activity can be deleted, listener must be independent static class");
        } else {
            // Register before starting so the result can always find its listener.
            sActivityResultListeners.put(requestCode, listener);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Handle registered result listener (registers at
     * {@link #startActivityForResult(Activity, Intent, int, IActivityResultListener)}
     * )
     *
     * @return true if result listener was found
     */
    public static boolean handleListenedActivityResult(
            @NonNull Activity hostActivity, int requestCode, int resultCode,
            Intent data) {
        IActivityResultListener listener = sActivityResultListeners
            .get(requestCode);

        // The entry is removed before the callback runs, so the callback may register a listener
        // for the same request code; an unknown request code leaves the map unchanged and returns
        // false.
        if (listener != null) {
            sActivityResultListeners.remove(requestCode);
            listener.onActivityResult(hostActivity, requestCode, resultCode, data);
        }

        return listener != null;
    }
}
