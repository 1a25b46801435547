/*
 * Event rows of the favorites list, built like EventAdapter with an initial cursor and a page name
 * for each row.
 */
package com.selbero.azimov.adapter;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Event rows of the favorites list
 */
public class FavoritesEventsAdapter extends EventAdapter {

    public FavoritesEventsAdapter(FragmentActivity activity, Cursor cursor, View.OnClickListener onClickListener, String pageName) {
        super(activity, cursor, onClickListener, pageName);
    }
}
