package com.selbero.azimov.interfaces;

/**
 * Adapter of the meetings list
 */
public interface MeetingAdapter {
}
