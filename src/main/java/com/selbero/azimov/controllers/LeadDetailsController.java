package com.selbero.azimov.controllers;

import com.selbero.azimov.interfaces.DetailsView;

/**
 * Detail page of a lead (path /lead); its sections are those of the lead's details type
 */
public class LeadDetailsController extends DetailsControllerImpl {

    public LeadDetailsController(DetailsView detailsView) {
        // Only base behaviour: the sections come from the lead's details type.
        super(detailsView);
    }
}
