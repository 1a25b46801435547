package com.selbero.azimov.voting;

import com.selbero.azimov.factories.DefaultFavoriteFactory;

/**
 * Favourite factory used while voting is enabled (favouriting is a vote); votes are kept as plain
 * favorites.
 */
public class VotingFavoriteFactory extends DefaultFavoriteFactory {
}
