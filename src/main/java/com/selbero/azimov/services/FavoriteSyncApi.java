package com.selbero.azimov.services;

/**
 * Sync of the attendee's favorites; products may name a subclass (CONFIG.classFavoriteSyncApi).
 */
public class FavoriteSyncApi {
}
