package com.pritelor.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, from the visible height of a view's window: the
 * keyboard counts as shown while it hides more than a quarter of the root view.
 */
public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isKeyboardShowing);
    }

    private View mRootView;
    private SoftKeyboardToggleListener mListener;
    private boolean mWasShowing;

    public KeyboardListener(View view, Activity activity, SoftKeyboardToggleListener listener) {
        // With no view, the activity's content view is used; the activity must then be non-null.
        mRootView = view != null ? view : activity.findViewById(android.R.id.content);
        mListener = listener;
        // Registered at once; call removeListener to stop the callbacks and drop both references.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (mRootView == null || mListener == null) {
            return;
        }
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int total = mRootView.getRootView().getHeight();
        // Example: root 2000 px high, 1200 visible: 800 hidden > 500, so shown. A zero height (not
        // yet laid out) never counts as shown.
        boolean showing = total > 0 && (total - visible.height()) > total / 4;
        // Only changes are reported. The state starts as hidden, so a first hidden layout reports
        // nothing.
        if (mWasShowing != showing) {
            mWasShowing = showing;
            mListener.onToggleSoftKeyboard(showing);
        }
    }

    public void removeListener() {
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        mRootView = null;
        mListener = null;
    }
}
