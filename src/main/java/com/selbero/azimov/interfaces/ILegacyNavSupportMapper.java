package com.selbero.azimov.interfaces;

/**
 * Maps an old class name of the navigation table to the class that replaces it.
 */
public interface ILegacyNavSupportMapper {

    /**
     * @return the class name to use, or null/empty to keep cls
     */
    String getLegacyNavSupportFor(String cls);
}
