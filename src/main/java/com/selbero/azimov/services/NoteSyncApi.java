package com.selbero.azimov.services;

/**
 * Sync of the attendee's notes (made by Product).
 */
public class NoteSyncApi {
}
