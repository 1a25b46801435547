package com.selbero.azimov.util;

import android.support.annotation.Nullable;
import android.view.View;

import com.selbero.azimov.view.BottomBarView;

public class BottomBarUtil {

    /** The bottom bar with that id in the screen's view, or null. */
    @Nullable
    public static BottomBarView getBottomBar(@Nullable View root, int id) {
        if (root == null) {
            return null;
        }
        View view = root.findViewById(id);
        return view instanceof BottomBarView ? (BottomBarView) view : null;
    }
}
