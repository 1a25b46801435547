package com.selbero.azimov.interfaces;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * One block of a detail page
 */
public interface DetailsSection {

    /**
     * NOT_ATTACHED differs from HIDDEN: the section has no place on the page at all.
     */
    enum Status {
        VISIBLE, HIDDEN, NOT_ATTACHED
    }

    View createView(ViewGroup parent);

    JSONObject getStyleOptions();

    Status getStatus();

    /**
     * @return serial of the tab the section belongs to, null for the first tab
     */
    String getTabSerial();
}
