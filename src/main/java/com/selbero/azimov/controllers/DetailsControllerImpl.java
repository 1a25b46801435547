/*
 * Builds and holds the sections of a detail page for the data object carried by the view's Nav.
 * createSections works out the details type and reads the matching section rows in order. The
 * factory turns each row into a section, and the first header is kept apart. The getters return
 * those results, reloadSections refreshes them in place and onDestroy drops them. Results are
 * published by swapping whole values into volatile fields, so a reader sees either the old list or
 * the finished new one.
 */
package com.selbero.azimov.controllers;

import android.database.Cursor;
import android.view.Menu;

import com.pritelor.core.model.Product;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.sections.DetailsSectionImpl;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the sections of a detail page: one per row of the table details_section for the details
 * type of the data object, each made by the product's section factory.
 */
public class DetailsControllerImpl implements DetailsController {

    protected final DetailsView mDetailsView;
    protected final Nav mNav;
    protected final DataObject mDataObject;

    /**
     * Starts empty, so getSections called before createSections returns an empty list rather than
     * null.
     */
    private volatile List<DetailsSection> mSections = new ArrayList<>();
    private volatile HeaderSectionImpl mHeaderSection;

    public DetailsControllerImpl(DetailsView detailsView) {
        mDetailsView = detailsView;
        mNav = detailsView.getNav();
        mDataObject = mNav.obj();
    }

    /**
     * @return the factory that turns section rows into sections
     */
    protected DetailsSectionFactory getSectionFactory() {
        // Subclasses override this to use a different factory, as the attendee page does.
        return Product.getInstance().getDetailsSectionFactory(mDataObject, mDetailsView);
    }

    @Override
    public void createSections() {
        final List<DetailsSection> sections = new ArrayList<>();
        HeaderSectionImpl header = null;
        final DetailsType type = getDetailsType();
        final SqliteDB db = Database.getDB();

        // With no matching details type or no database, the page gets no sections, only the
        // fallback header.
        if (type != null && db != null) {
            final DetailsSectionFactory factory = getSectionFactory();
            // The type is lower-cased with Locale.US so the match does not depend on the device
            // language. Ties in sort_order fall back to serial, which keeps the order stable.
            final Cursor cursor = db.query("SELECT serial, section_type, tab_ref, title, options, details_type, sort_order"
                    + " FROM details_section WHERE details_type = ? ORDER BY sort_order, serial",
                    new String[]{type.name().toLowerCase(Locale.US)});
            try {
                // A null cursor is treated like an empty one.
                while (cursor != null && cursor.moveToNext()) {
                    final DetailsSection section = factory.createSection(cursor);
                    // Only the first header is held apart; a later header takes the else branch
                    // and is listed like any other attached section.
                    if (section instanceof HeaderSectionImpl && header == null) {
                        header = (HeaderSectionImpl) section;
                    } else if (section != null && section.getStatus() != DetailsSection.Status.NOT_ATTACHED) {
                        sections.add(section);
                    }
                }
            } finally {
                // Runs even if the factory throws, so the cursor is always released.
                DatabaseUtil.closeCursor(cursor);
            }
        }

        // Every page shows at least the name and picture of its object.
        if (header == null && mDataObject != null) {
            // Built with no section row, which gives a page without header rows its default
            // header.
            header = new HeaderSectionImpl(null, mDetailsView, mDataObject);
        }
        // Assigned only after the loop, so getters never see a half-built list.
        mHeaderSection = header;
        mSections = sections;
    }

    @Override
    public DetailsType getDetailsType() {
        if (mDataObject != null) {
            // Returns the first constant, in declaration order, whose lower-cased name the data
            // object reports as its type, or null if none matches.
            for (DetailsType type : DetailsType.values()) {
                if (mDataObject.isType(type.name().toLowerCase(Locale.US))) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public List<DetailsSection> getSections() {
        return mSections;
    }

    @Override
    public HeaderSectionImpl getHeaderSection() {
        return mHeaderSection;
    }

    @Override
    public DataObject getDataObject() {
        return mDataObject;
    }

    @Override
    public void createMenu(Menu menu) {
        // The plain detail page adds nothing to the menu.
    }

    @Override
    public void reloadSections() {
        if (mDataObject != null) {
            // The object reloads before the sections refresh, so they read its new data.
            mDataObject.reload();
        }
        if (mHeaderSection != null) {
            mHeaderSection.onRefresh();
        }
        for (DetailsSection section : mSections) {
            // Only DetailsSectionImpl sections can refresh; any other section keeps its current
            // content.
            if (section instanceof DetailsSectionImpl) {
                ((DetailsSectionImpl) section).onRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        // An empty list rather than null, so later getSections or reloadSections calls still work.
        mSections = new ArrayList<>();
        mHeaderSection = null;
    }
}
