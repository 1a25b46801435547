/*
 * Contract for the object that builds a DataObject's detail page sections. It exposes them apart
 * from the header section, rebuilds them on reload, and adds its menu items.
 */
package com.selbero.azimov.interfaces;

import android.view.Menu;

import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;

import java.util.List;

/**
 * Builds and holds the sections of a detail page
 */
public interface DetailsController {

    void createSections();

    DetailsType getDetailsType();

    List<DetailsSection> getSections();

    HeaderSectionImpl getHeaderSection();

    DataObject getDataObject();

    void createMenu(Menu menu);

    void reloadSections();

    void onDestroy();
}
