package com.selbero.azimov.enums;

/**
 * Priority of a network task in the queue.
 */
public enum NetworkPriority {
    /**
     * Declared from lowest to highest, so compareTo() follows priority.
     */
    NONE, LOW, NORMAL, HIGH
}
