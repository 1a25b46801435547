/*
 * Builds its whole view in code as a single TextView created on the host activity. The view has
 * 16dp padding on every side, centres its text horizontally and holds getTitle().
 */
package com.selbero.azimov.game;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.util.Util;

/**
 * The game screen opened from the side menu; shows the title of its nav.
 */
public class Game_Fragment extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(getActivity());
        // The same converted value serves all four sides.
        int pad = Util.dpToPixel(16);
        title.setPadding(pad, pad, pad, pad);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(getTitle());
        return title;
    }
}
