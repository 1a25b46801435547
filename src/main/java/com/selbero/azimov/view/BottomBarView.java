package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal bar at the bottom of a screen that holds its actions
 */
public class BottomBarView extends LinearLayout {

    public BottomBarView(Context context) {
        super(context);
    }

    /**
     * Constructor used when the bar is declared in a layout XML file.
     */
    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
