package com.selbero.azimov.voting;

import com.selbero.azimov.factories.IFavoriteFactory;

/**
 * Favourite factory used while voting is enabled (favouriting is a vote).
 */
public class VotingFavoriteFactory implements IFavoriteFactory {
}
