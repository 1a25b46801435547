package com.selbero.azimov.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.model.DataObject;

/**
 * Event rows of an index item's detail page; the cursor is given later
 */
public class IndexDetailEventAdapter extends EventAdapter {

    protected final DataObject mSectionDataObject;

    public IndexDetailEventAdapter(FragmentActivity activity, DataObject sectionDataObject, View.OnClickListener onClickListener) {
        // No cursor and no page name, so the favorite toggles get a null page name. The cursor is
        // given later.
        super(activity, null, onClickListener, null);
        mSectionDataObject = sectionDataObject;
    }
}
