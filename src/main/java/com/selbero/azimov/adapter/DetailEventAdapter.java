package com.selbero.azimov.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Event rows of a detail page section; the cursor is given later
 */
public class DetailEventAdapter extends EventAdapter {

    public DetailEventAdapter(FragmentActivity activity, View.OnClickListener onClickListener) {
        // No cursor and no page name, so the favorite toggles get a null page name.
        super(activity, null, onClickListener, null);
    }
}
