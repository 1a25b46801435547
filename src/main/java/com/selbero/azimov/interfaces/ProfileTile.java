package com.selbero.azimov.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

/**
 * A tile of the My Profile screen
 */
public interface ProfileTile {

    String getTitle(Context context);

    Drawable getIcon(Context context);

    /**
     * Runs when the tile is tapped.
     */
    void onClick(FragmentActivity activity);
}
