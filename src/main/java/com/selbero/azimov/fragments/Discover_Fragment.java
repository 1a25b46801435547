/*
 * Lists the venues linked to the Nav's group id in discover_links, in the rowid order of the
 * links. Each venue appears as a two-line row with name and subtitle and no thumbnail. Each row's
 * tag holds the venue serial, which the click listener uses to post a Venue so that its details
 * page opens. The cursor is loaded once when the view is created and dropped when the view is
 * destroyed.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;

/**
 * Discover screen (side-menu item, or the page a completed audio tour opens): the objects linked
 * to its Nav's group in discover_links, with name and subtitle; a tap opens their details page.
 */
public class Discover_Fragment extends AzimovFragmentImpl {

    /** 0 serial, 1 name, 2 subtitle; serial_ref names a venue (as in TourDbHelper). */
    private static final String QUERY = "SELECT v.serial AS _id, v.name, v.subtitle FROM discover_links dl"
            + " JOIN venue v ON v.serial = dl.serial_ref WHERE dl.group_id = ? ORDER BY dl.rowid";

    private RowAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        mAdapter = new RowAdapter(inflater.getContext(), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bindView stores the serial as a boxed long, so the cast to Long matches the tag.
                ReplaceInfoUtil.post(new Venue((Long) v.getTag()));
            }
        }) {
            @Override
            protected int getLayoutResId(Cursor cursor) {
                return R.layout.row_2lines;
            }

            @Override
            public void bindView(View v, Context context, Cursor cursor) {
                super.bindView(v, context, cursor);
                // Column 0 is the venue serial, kept on the row for the click listener above.
                setViewTag(v, cursor.getLong(0));
                ((TextView) getViewHolder(v).getView(R.id.title)).setText(cursor.getString(1));
                ((TextView) getViewHolder(v).getView(R.id.subtitle)).setText(cursor.getString(2));
                // Hidden on every bind, recycled rows included, because these rows have no image
                // to show.
                getViewHolder(v).getView(R.id.thumbnail).setVisibility(View.GONE);
            }
        };
        list.setAdapter(mAdapter);
        SqliteDB db = Database.getDB();
        String group = getNav() == null ? null : getNav().getGroupId();
        // With no database or no group id the adapter gets no cursor, and the list stays empty.
        if (db != null && group != null) {
            mAdapter.changeCursor(db.query(QUERY, new String[]{group}));
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor when the view is destroyed; a rebuilt view queries again in
        // onCreateView.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }
}
