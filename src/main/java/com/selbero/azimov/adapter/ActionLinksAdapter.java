package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Base of the product adapters for action link rows (Product.getActionLinksAdapter)
 */
public abstract class ActionLinksAdapter extends RowAdapter {

    /**
     * Passes the cursor and click listener to RowAdapter unchanged; adds no behaviour of its own.
     */
    public ActionLinksAdapter(Context context, Cursor cursor, View.OnClickListener onClickListener) {
        super(context, cursor, onClickListener);
    }
}
