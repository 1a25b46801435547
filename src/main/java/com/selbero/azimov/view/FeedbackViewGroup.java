/*
 * A LinearLayout that keeps the DataObject and property id given to initDataSet in two fields. The
 * constructors only pass through to LinearLayout.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selbero.azimov.model.DataObject;

/**
 * Row that collects feedback on one property of an item
 */
public class FeedbackViewGroup extends LinearLayout {

    private DataObject mDataObject;
    private int mPropertyId;

    public FeedbackViewGroup(Context context) {
        super(context);
    }

    public FeedbackViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces both stored values. A null object is stored as it is.
     */
    public void initDataSet(DataObject dataObject, int propertyId) {
        mDataObject = dataObject;
        mPropertyId = propertyId;
    }
}
