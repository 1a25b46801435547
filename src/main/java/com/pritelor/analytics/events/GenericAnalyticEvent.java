/*
 * An immutable event that holds category, action and label as given; the second constructor takes
 * the category from a nav.
 */
package com.pritelor.analytics.events;

import com.selbero.azimov.pojo.Nav;

public class GenericAnalyticEvent implements AnalyticEvent {

    private final String mCategory;
    private final String mAction;
    private final String mLabel;

    public GenericAnalyticEvent(String category, String action, String label) {
        mCategory = category;
        mAction = action;
        mLabel = label;
    }

    /**
     * The category is the analytics page URI of the nav.
     */
    public GenericAnalyticEvent(Nav nav, String action, String label) {
        // A null nav gives a null category instead of throwing.
        this(nav == null ? null : nav.getAnalytics(), action, label);
    }

    @Override
    public String getCategory() {
        return mCategory;
    }

    @Override
    public String getAction() {
        return mAction;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        // For example, ("home", "tap", null) prints home / tap / null.
        return mCategory + " / " + mAction + " / " + mLabel;
    }
}
