package com.selbero.azimov.controllers;

import com.pritelor.core.model.Product;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsView;

/**
 * Detail page of an attendee: sections come from the product's attendee section factory
 */
public class AttendeeDetailsController extends DetailsControllerImpl {

    public AttendeeDetailsController(DetailsView detailsView) {
        super(detailsView);
    }

    @Override
    protected DetailsSectionFactory getSectionFactory() {
        // Only the factory differs from the base. The section rows still come from the attendee's
        // details type.
        return Product.getInstance().getAttendeeDetailsSectionFactory(mDataObject, mDetailsView);
    }
}
