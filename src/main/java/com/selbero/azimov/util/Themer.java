package com.selbero.azimov.util;

import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

/**
 * Applies the event theme to a screen: the fragment's root gets the themed screen background
 * (R.color.fragment_bg, which the event database may override) unless its layout set one.
 */
public class Themer {

    /**
     * Call once the fragment's view exists. With no view or context yet, or when the layout
     * already set a background, nothing changes.
     */
    public static void theme(Fragment fragment) {
        View view = fragment.getView();
        if (view == null || view.getBackground() != null || fragment.getContext() == null) {
            return;
        }
        view.setBackgroundColor(Theme.getColor(fragment.getContext(), R.color.fragment_bg));
    }
}
