package com.selbero.azimov.interfaces;

/**
 * A map showing the details (venue pins) of one object.
 */
public interface DetailMap extends BasicMap {
}
