package com.selbero.azimov.interfaces;

/**
 * Rendering factory for favorites UI components
 */
public interface IFavoriteIconFactory {
}
