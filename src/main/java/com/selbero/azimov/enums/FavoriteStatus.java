package com.selbero.azimov.enums;

/**
 * Favorite state of an item.
 */
public enum FavoriteStatus {
    UNFAVORITED, FAVORITED, PENDING, IMPORTED
}
