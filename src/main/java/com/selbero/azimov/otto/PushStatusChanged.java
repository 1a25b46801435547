package com.selbero.azimov.otto;

/**
 * Bus event: the push notification state changed (e.g. a push arrived).
 */
public class PushStatusChanged {
}
