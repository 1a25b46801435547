package com.selbero.azimov.factories;

/**
 * Supplies the tiles of the profile screen (Product.getProfileTilesFactory).
 */
public interface ProfileTileFactory {
}
