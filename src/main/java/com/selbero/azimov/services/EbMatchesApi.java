package com.selbero.azimov.services;

/**
 * Attendee matches api of the event server, registered as the default one by Product.
 */
public class EbMatchesApi {
}
