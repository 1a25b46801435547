/*
 * Inflates the row layout into this view and routes its state through the inner switch.
 * setChecked, isChecked and the checked-change listener all go to the switch, while setEnabled
 * spreads to both texts and the switch.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * A settings row: title, subtitle and a switch. A tap anywhere on the row toggles the switch
 * first (which fires the checked-change listener) and then calls the click listener, so the
 * click listener reads the state the user asked for.
 */
public class SettingsItemView extends RelativeLayout {

    private final TextView mTitle;
    private final TextView mSubtitle;
    private final CompoundButton mSwitch;
    /**
     * Stored by the overridden setOnClickListener and called by the row's own handler after the
     * toggle. When it is null, a tap only toggles.
     */
    private OnClickListener mClickListener;

    public SettingsItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_settings_item, this, true);
        mTitle = (TextView) findViewById(R.id.settings_title);
        mSubtitle = (TextView) findViewById(R.id.settings_subtitle);
        mSwitch = (CompoundButton) findViewById(R.id.settings_switch);
        // super is called here because this class's setOnClickListener only stores a listener. The
        // handler installed here stays for the view's whole life.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitch.toggle();
                if (mClickListener != null) {
                    mClickListener.onClick(SettingsItemView.this);
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        // A null or empty subtitle is hidden with GONE, so the row shows only its title.
        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSwitch.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mSubtitle.setEnabled(enabled);
    }

    public void setChecked(boolean checked) {
        // CompoundButton calls the checked-change listener only when the state actually changes,
        // calls from code included. Setting the current value therefore fires nothing.
        mSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }
}
