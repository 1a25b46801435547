package com.selbero.azimov.enums;

/**
 * Where a screen wants to be shown: in the master panel, the slave (detail) panel, or on its own.
 */
public enum FragmentPlacement {
    MASTER, SLAVE, INDEPENDENT
}
