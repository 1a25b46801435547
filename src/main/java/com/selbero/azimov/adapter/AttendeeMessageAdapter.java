/*
 * Binds rows that pair an attendee with a message. Subclasses pull both from the current cursor
 * row. bindView puts the attendee name in the title, the message in the subtitle and the attendee
 * picture in the thumbnail. Any text view whose text is empty is set to GONE.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;

/**
 * Rows that show an attendee (name, picture) with a message
 */
public abstract class AttendeeMessageAdapter extends RowAdapter {

    public AttendeeMessageAdapter(Fragment fragment, View.OnClickListener onClickListener) {
        // The cursor starts as null and rows appear only once one is swapped in. getActivity() is
        // read here, so the fragment should be attached when the adapter is built.
        super(fragment.getActivity(), null, onClickListener);
    }

    protected abstract String getMessage(Cursor cursor);

    protected abstract Attendee getAttendee(Cursor cursor);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The base call sets the title colour first; setting the text below leaves that colour in
        // place.
        super.bindView(view, context, cursor);
        final Attendee attendee = getAttendee(cursor);
        populateTextView((TextView) getViewHolder(view).getView(R.id.title), attendee.name());
        populateTextView((TextView) getViewHolder(view).getView(R.id.subtitle), getMessage(cursor));
        final ImageView thumbnail = (ImageView) getViewHolder(view).getView(R.id.thumbnail);
        ImageUtil.PopulateImageView.with(thumbnail, attendee.picture_url())
                .placeholder(Theme.DrawableBuilder.with(context).res(R.drawable.placeholder_generic_attendee).build())
                .run();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view gives its space back to the row.
     */
    protected void populateVisibleView(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the text, or hide the view when the text is empty
     */
    protected void populateTextView(TextView textView, String text) {
        textView.setText(text);
        // Null and empty text both count as empty, so a row with no message shows only the name
        // and picture.
        populateVisibleView(textView, !TextUtils.isEmpty(text));
    }
}
