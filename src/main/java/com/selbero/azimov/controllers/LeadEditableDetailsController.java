package com.selbero.azimov.controllers;

import com.selbero.azimov.interfaces.DetailsView;

/**
 * Detail page of a lead (path /lead) opened for editing
 */
public class LeadEditableDetailsController extends EditableDetailsController {

    public LeadEditableDetailsController(DetailsView detailsView) {
        // Same Done action as the base editing page.
        super(detailsView);
    }
}
