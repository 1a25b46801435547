package com.selbero.azimov.controllers;

import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.TagFragmentController;

/**
 * Controller of the attendee matches screen, bound to its fragment.
 */
public class MatchesFragmentControllerImpl implements TagFragmentController {

    private final AzimovFragment mFragment;

    public MatchesFragmentControllerImpl(AzimovFragment fragment) {
        // Bound to one fragment for the controller's whole life.
        mFragment = fragment;
    }
}
