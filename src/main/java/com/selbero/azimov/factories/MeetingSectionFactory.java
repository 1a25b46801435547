package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Section factory for data objects of type "meeting".
 */
public class MeetingSectionFactory extends DetailsSectionFactory {

    public MeetingSectionFactory(DataObject dataObject, DetailsView view) {
        super(dataObject, view);
    }
}
