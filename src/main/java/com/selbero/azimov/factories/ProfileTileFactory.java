package com.selbero.azimov.factories;

import android.content.Context;

import com.selbero.azimov.interfaces.ProfileTile;

import java.util.List;

/**
 * Supplies the tiles of the profile screen (Product.getProfileTilesFactory).
 */
public interface ProfileTileFactory {

    /** The tiles for the current attendee session. */
    List<ProfileTile> getTiles(Context context);
}
