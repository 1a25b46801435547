/*
 * make() inflates the bar's layout into a new view and wires its two buttons. show() then adds the
 * bar to the bottom of the given RelativeLayout. The action button and the dismiss button both
 * first remove the bar from whatever parent holds it. The action button then calls the listener
 * from setActionListener, which is read at tap time, so it may be set after make().
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Inline bar at the bottom of a screen that explains why a permission is needed, with an action
 * that asks for it and a dismiss button.
 */
public class DangerousPermissionRequestView extends LinearLayout {

    /**
     * Null when the screen has no RelativeLayout root; show() then cannot place the bar.
     */
    @Nullable
    private RelativeLayout mHolder;
    private OnClickListener mActionListener;

    private DangerousPermissionRequestView(Activity activity) {
        super(activity);
    }

    public static DangerousPermissionRequestView make(@Nullable RelativeLayout holder, String message,
                                                      Activity activity, int requestCode) {
        final DangerousPermissionRequestView view = new DangerousPermissionRequestView(activity);
        view.mHolder = holder;
        // With attachToRoot set to true, the layout's views go inside this LinearLayout itself.
        LayoutInflater.from(activity).inflate(R.layout.view_dangerous_permission_request, view, true);
        ((TextView) view.findViewById(R.id.permission_message)).setText(message);
        view.findViewById(R.id.permission_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is removed before the listener runs.
                view.remove();
                if (view.mActionListener != null) {
                    view.mActionListener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.permission_dismiss).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.remove();
            }
        });
        return view;
    }

    public DangerousPermissionRequestView setActionListener(OnClickListener listener) {
        mActionListener = listener;
        return this;
    }

    /**
     * @return false when there is no holder to show the bar in
     */
    public boolean show() {
        if (mHolder == null) {
            return false;
        }
        // The bar spans the full width at its own height and is pinned to the holder's bottom
        // edge, over the holder's other children.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mHolder.addView(this, lp);
        return true;
    }

    private void remove() {
        // Works with any parent, not only the holder, and does nothing when the bar is not
        // attached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
