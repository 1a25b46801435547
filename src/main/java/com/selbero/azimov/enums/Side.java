package com.selbero.azimov.enums;

/**
 * Panel of the host activity: left = master, right = slave.
 */
public enum Side {
    /**
     * Constant names are lower case, so name() gives "left" or "right".
     */
    left, right
}
