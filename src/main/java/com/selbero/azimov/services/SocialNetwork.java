/*
 * Lists the social networks the app can tell apart, with NONE meaning no network.
 */
package com.selbero.azimov.services;

public enum SocialNetwork {
    FACEBOOK,
    LINKEDIN,
    TWITTER,
    NONE
}
