package com.selbero.azimov.factories;

/**
 * Supplies the favourite behaviour of the product (Product.getFavoriteFactory).
 */
public interface IFavoriteFactory {
}
