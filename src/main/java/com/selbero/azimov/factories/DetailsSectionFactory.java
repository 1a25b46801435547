package com.selbero.azimov.factories;

import android.database.Cursor;

import com.pritelor.core.model.Product;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.sections.DataExtensionSection;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.pojo.sections.MapSection;
import com.selbero.azimov.pojo.sections.ReminderSection;
import com.selbero.azimov.pojo.sections.TagsSection;
import com.selbero.azimov.util.Log;

/**
 * Builds the sections of a detail page for one data object.
 */
public class DetailsSectionFactory {

    private static final String TAG = "com.selbero.azimov.factories.DetailsSectionFactory";

    protected final DataObject mDataObject;
    protected final DetailsView mView;

    /**
     * Every section built here gets the same object and view.
     */
    public DetailsSectionFactory(DataObject dataObject, DetailsView view) {
        mDataObject = dataObject;
        mView = view;
    }

    /**
     * @param sectionInfo A details_section row; its section_type picks the section.
     * @return The section, or null for a type this factory does not know.
     */
    public DetailsSection createSection(Cursor sectionInfo) {
        // A null section_type gives no section, the same as an unknown type.
        String type = sectionInfo.getString(sectionInfo.getColumnIndex("section_type"));
        if (type == null) {
            return null;
        }
        // The fixed types are checked first, so a display style with one of these names still gets
        // the fixed section.
        switch (type) {
            case "header":
                return new HeaderSectionImpl(sectionInfo, mView, mDataObject);
            case "reminder":
                return new ReminderSection(sectionInfo, mView, mDataObject);
            case "map":
                return new MapSection(sectionInfo, mView, mDataObject);
            case "tags":
                return new TagsSection(sectionInfo, mView, mDataObject);
            default:
                // A display style (e.g. "action_email", "documents") lists the object's rows of that style.
                if (Product.getInstance().getAllPossibleDisplayStyles().contains(type)) {
                    return new DataExtensionSection(sectionInfo, mView, mDataObject);
                }
                Log.w(TAG, "Unknown section type: " + type);
                // Callers must skip null; the unknown type is only logged.
                return null;
        }
    }
}
