/*
 * Lists one row per attendee with direct messages, the most recent conversation first, using a
 * grouped query over attendees.message. The cursor is replaced on every resume and dropped when
 * the view is destroyed. The static getUnreadCount lets other code read the number of unread
 * messages. While the message table does not exist, both the list and the count come out empty.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selbero.azimov.adapter.DirectMessageInboxAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqliteDB;

/**
 * Direct-message inbox: one row per attendee of the messages in the attendee database
 * (attendees.message: attendee_ref, text, timestamp, is_read), the latest message first.
 */
public class DirectMessageInbox_Fragment extends AzimovFragmentImpl {

    // columns as DirectMessageInboxAdapter reads them: 1 attendee, 2 message, 3 minus 4 = unread
    private static final String INBOX = "SELECT attendee_ref AS _id, attendee_ref, text, count(*), total(is_read), "
            + "max(timestamp) AS timestamp FROM attendees.message GROUP BY attendee_ref ORDER BY timestamp DESC";

    private DirectMessageInboxAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        mAdapter = new DirectMessageInboxAdapter(this);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null cursor leaves the list empty when the table is missing. Each row carries count(*)
        // and total(is_read), so 5 messages with 3 read give 5 − 3.0 = 2 unread.
        mAdapter.changeCursor(hasMessages() ? Database.getDB().query(INBOX) : null);
    }

    @Override
    public void onDestroyView() {
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private static boolean hasMessages() {
        return AttendeeApi.getInstance().tableExists(null, "attendees", "message");
    }

    /** Messages not read yet. */
    public static int getUnreadCount() {
        // Returns 0 instead of querying a table that does not exist.
        if (!hasMessages()) {
            return 0;
        }
        Cursor cursor = Database.getDB().query("SELECT count(*) FROM attendees.message WHERE is_read = 0");
        try {
            // An aggregate count(*) always returns one row; the moveToFirst fallback to 0 covers
            // an empty cursor, and finally closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
