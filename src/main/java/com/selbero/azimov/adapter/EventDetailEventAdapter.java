package com.selbero.azimov.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Event rows of an event's detail page (e.g. its sub-events); the cursor is given later
 */
public class EventDetailEventAdapter extends EventAdapter {

    public EventDetailEventAdapter(FragmentActivity activity, View.OnClickListener onClickListener) {
        // No cursor and no page name. The cursor is given once loaded.
        super(activity, null, onClickListener, null);
    }
}
