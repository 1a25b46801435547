package com.selbero.azimov.factories;

public class GenericProfileTileFactory implements ProfileTileFactory {
}
