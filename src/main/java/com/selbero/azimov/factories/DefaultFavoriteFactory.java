package com.selbero.azimov.factories;

public class DefaultFavoriteFactory implements IFavoriteFactory {
}
