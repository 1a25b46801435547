package com.selbero.azimov.services;

/**
 * Session registration api; a product names its subclass in CONFIG.favoriteSyncRegisterforsessionsClass.
 */
public class RegistrationApi {
}
