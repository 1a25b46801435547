/*
 * Shows one attendee's direct messages in a ListView, oldest first. launch builds a Nav for this
 * class, stores the attendee id as an argument and the attendee's name as the title, then posts
 * it. onResume reads the id back from the Nav Uri's query parameter, swaps in a fresh cursor and
 * marks those messages read. onDestroyView drops the cursor. Rows reuse the inbox row layout, with
 * a formatted date for each row.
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
import com.selbero.azimov.adapter.AttendeeMessageAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DirectMessageDateFormater;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation with one attendee: the messages exchanged with them in the attendee database
 * (attendees.message), oldest first, marked read once shown.
 */
public class DirectMessageConversation_Fragment extends AzimovFragmentImpl {

    /** Nav argument holding the attendee id of the conversation. */
    public static final String ARG_ATTENDEE_ID = "attendee_id";

    /**
     * Column positions used by the adapter overrides below: 0 _id (the serial, under the _id alias
     * that Android cursor adapters expect), 1 attendee_ref, 2 text, 3 timestamp.
     */
    private static final String MESSAGES = "SELECT serial AS _id, attendee_ref, text, timestamp FROM attendees.message"
            + " WHERE attendee_ref = ? ORDER BY timestamp";

    private AttendeeMessageAdapter mAdapter;

    /**
     * Opens the conversation with the given attendee.
     */
    public static void launch(int attendeeId) {
        Nav nav = Nav.byClassName(DirectMessageConversation_Fragment.class.getName());
        try {
            // If building the JSON fails, the error is only logged, and the Nav is still titled
            // and posted without the argument.
            nav.addArgsFromJson(new JSONObject().put(ARG_ATTENDEE_ID, attendeeId));
        } catch (JSONException e) {
            Log.e(DirectMessageConversation_Fragment.class.getName(), "launch", e);
        }
        nav.setTitle(new Attendee(attendeeId).name());
        ReplaceInfoUtil.post(nav);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // Created with a null cursor, so the list is empty until onResume supplies one.
        mAdapter = new AttendeeMessageAdapter(this, null) {
            @Override
            protected int getLayoutResId(Cursor cursor) {
                return R.layout.row_direct_message_inbox;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                ((TextView) view.findViewById(R.id.tv_date)).setText(
                        new DirectMessageDateFormater().format(DateUtil.datetime_from_utc(cursor.getString(3)), context));
                populateVisibleView(view.findViewById(R.id.unread_count), false);
            }

            @Override
            protected String getMessage(Cursor cursor) {
                return cursor.getString(2);
            }

            @Override
            protected Attendee getAttendee(Cursor cursor) {
                // Column 1 is attendee_ref, read as an int to build the Attendee.
                return new Attendee(cursor.getInt(1));
            }
        };
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns before touching the adapter while the attendee database has no message table, so
        // the list keeps whatever it showed before (empty on the first show).
        if (!AttendeeApi.getInstance().tableExists(null, "attendees", "message")) {
            return;
        }
        // The id comes back as the string that launch stored in the Nav Uri, and it is bound as
        // the single query argument.
        String attendee = getNav().toUri().getQueryParameter(ARG_ATTENDEE_ID);
        mAdapter.changeCursor(Database.getDB().query(MESSAGES, new String[]{attendee}));
        // Runs right after the query, so every message of this conversation counts as read from
        // now on, and DirectMessageInbox_Fragment.getUnreadCount no longer includes them.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE attendees.message SET is_read = 1 WHERE attendee_ref = ?",
                new Object[]{attendee});
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor when the list goes away; onResume supplies a new one when the view
        // comes back.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }
}
