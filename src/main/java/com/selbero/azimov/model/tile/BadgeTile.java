package com.selbero.azimov.model.tile;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.Theme;

/**
 * A profile tile that shows a count on a badge (e.g. unread messages)
 */
public abstract class BadgeTile implements ProfileTile {

    /**
     * @return the count shown on the badge, as text
     */
    public abstract CharSequence getBadgeCount(Context context);

    public Drawable getBadgeDrawable() {
        // Uses the app context, not one passed in, so it can be called without a screen context.
        return Theme.DrawableBuilder.with(Controller.getContext()).res(R.drawable.badge_bg).build();
    }
}
