/*
 * Binds inbox rows of direct-message conversations from a cursor, reading most columns by fixed
 * position: 1 is the attendee id, 2 the last message, 3 the message count and 4 the read count,
 * plus a "timestamp" column found by name. Each row shows a formatted date and an unread badge,
 * and is tagged with its attendee id. Tapping a row reads that tag back and opens the conversation
 * with that attendee.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DirectMessageDateFormater;

import java.util.Date;

public class DirectMessageInboxAdapter extends AttendeeMessageAdapter {

    public DirectMessageInboxAdapter(Fragment fragment) {

        // The click handler depends on bindView having stored an Integer tag on the row; the cast
        // unboxes it into the attendee id.
        super(fragment, view -> {
            int attendee = (int) view.getTag();
            DirectMessageConversation_Fragment.launch(attendee);
        });
    }

    @Override protected int getLayoutResId(Cursor cursor) {
        return R.layout.row_direct_message_inbox;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        super.bindView(convertView, context, cursor);

        int messageCountColumn = 3;
        int readCountColumn = 4;
        int messageCount = cursor.getInt(messageCountColumn);
        int readCount = cursor.getInt(readCountColumn);
        // Unread count is total minus read, e.g. 5 messages with 3 read gives a badge of "2"; zero
        // or less hides the badge.
        int numUnread = (messageCount - readCount);

        Date date = DateUtil.datetime_from_utc(
                cursor.getString(cursor.getColumnIndex("timestamp")));
        DirectMessageDateFormater dateFormatter = new DirectMessageDateFormater();
        String formattedDate = dateFormatter.format(date, mContext);

        int attendeeColumn = 1;
        int attendee = cursor.getInt(attendeeColumn);
        // Stores the id for the click handler set up in the constructor.
        setViewTag(convertView, attendee);

        TextView unreadCountTV = (TextView) convertView.findViewById(R.id.unread_count);
        TextView dateTV = (TextView) convertView.findViewById(R.id.tv_date);

        dateTV.setText(formattedDate);

        if (numUnread > 0) {
            populateVisibleView(unreadCountTV, true);
            populateTextView(unreadCountTV, Integer.toString(numUnread));
        } else {
            populateVisibleView(unreadCountTV, false);
        }
    }

    @Override
    protected String getMessage(Cursor cursor) {
        int messageColumn = 2;
        return cursor.getString(messageColumn);
    }

    @Override
    protected Attendee getAttendee(Cursor cursor) {
        int attendeeColumn = 1;
        return new Attendee(cursor.getInt(attendeeColumn));
    }
}
