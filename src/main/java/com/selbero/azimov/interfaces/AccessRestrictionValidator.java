package com.selbero.azimov.interfaces;

/**
 * Validates access restrictions of items
 */
public interface AccessRestrictionValidator {
}
