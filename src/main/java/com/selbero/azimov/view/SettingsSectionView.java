/*
 * Inflates the section header layout into this vertical LinearLayout and exposes its two TextViews
 * through setters. It keeps no other state.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Header of a group of rows on the settings screen: a title and an optional subtitle.
 */
public class SettingsSectionView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mSubtitle;

    public SettingsSectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_settings_section, this, true);
        mTitle = (TextView) findViewById(R.id.settings_title);
        mSubtitle = (TextView) findViewById(R.id.settings_subtitle);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        // A null or empty subtitle is hidden with GONE, so it takes no space under the title.
        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }
}
