/*
 * Implements IFavoriteIconFactory without adding or overriding any members.
 */
package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.IFavoriteIconFactory;

public class FavoriteIconFactory implements IFavoriteIconFactory {
}
