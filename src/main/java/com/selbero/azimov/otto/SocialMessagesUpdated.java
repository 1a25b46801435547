package com.selbero.azimov.otto;

/**
 * Bus event: the stored social messages changed.
 */
public class SocialMessagesUpdated {
}
