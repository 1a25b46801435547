/*
 * Builds user alerts behind the IAlertBuilder interfaces. getPopupAlert returns a new Toast
 * builder, and getActionableAlert returns a Snackbar builder bound to the activity's content view.
 * Callers chain text and duration, then call show(), which resolves the text and hands display to
 * the main thread through Util.runOnUiThread, so show() may be called from background threads.
 * ActionableAlert reuses the popup's text and duration fields and adds one action.
 */
package com.selbero.azimov.util.alert;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Util;

/**
 * Popup alerts are Toasts on the application context (usable from any thread); actionable alerts
 * are Snackbars on an activity's content view.
 */
public class AlertUtil {

    public static IAlertBuilder getPopupAlert() {
        return new PopupAlert();
    }

    /** Null when the activity has no content view to show the alert on. */
    @Nullable
    public static IActionableAlertBuilder getActionableAlert(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content == null ? null : new ActionableAlert(content);
    }

    private static class PopupAlert implements IAlertBuilder {

        CharSequence mText;
        Integer mTextRes;
        Duration mDuration = Duration.SHORT;

        @Override
        public IAlertBuilder text(String text) {
            // Setting one kind of text clears the other, so the last text call wins.
            mText = text;
            mTextRes = null;
            return this;
        }

        @Override
        public IAlertBuilder text(int textRes) {
            mTextRes = textRes;
            mText = null;
            return this;
        }

        @Override
        public IAlertBuilder duration(Duration duration) {
            mDuration = duration;
            return this;
        }

        CharSequence resolveText() {
            // A resource id takes priority and is read through the application context.
            return mTextRes != null ? Controller.getContext().getText(mTextRes) : mText;
        }

        @Override
        public void show() {
            final CharSequence text = resolveText();
            // Null or empty text shows nothing and posts no work.
            if (text == null || text.length() == 0) {
                return;
            }
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The application context lets the Toast show without an activity. LONG maps
                    // to LENGTH_LONG and any other value to LENGTH_SHORT.
                    Toast.makeText(Controller.getContext(), text,
                            mDuration == Duration.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static class ActionableAlert extends PopupAlert implements IActionableAlertBuilder {

        private final View mView;
        private int mActionRes;
        private View.OnClickListener mActionListener;

        ActionableAlert(View view) {
            mView = view;
            // The default here is LONG, unlike the popup's SHORT; duration() can still change it.
            mDuration = Duration.LONG;
        }

        @Override
        public IActionableAlertBuilder setAction(int textRes, View.OnClickListener listener) {
            mActionRes = textRes;
            mActionListener = listener;
            return this;
        }

        @Override
        public void show() {
            // Text is resolved against the view's context. Unlike the popup, null text still shows
            // a Snackbar, with empty text.
            final CharSequence text = mTextRes != null ? mView.getContext().getText(mTextRes) : mText;
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.make(mView, text == null ? "" : text,
                            mDuration == Duration.LONG ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
                    // The action is added only when a listener exists; otherwise mActionRes stays
                    // 0 and is not read.
                    if (mActionListener != null) {
                        snackbar.setAction(mActionRes, mActionListener);
                    }
                    snackbar.show();
                }
            });
        }
    }
}
