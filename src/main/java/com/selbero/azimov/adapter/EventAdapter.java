/*
 * Binds event rows from a cursor. Each row's serial comes from the _id column and builds an Event,
 * which supplies the name, picture, favorite state and agenda data. The date line is read straight
 * from the cursor's time columns. The serial is stored as the row's plain tag so the shared click
 * listener can tell which event was tapped, and the reminder button opens the reminder dialog for
 * that serial.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

/**
 * Event rows (cursor in the projection of Event.getProjectionEvents()): name, date and time,
 * picture, the favorite toggle and a reminder button. The row's tag is the event serial.
 */
public class EventAdapter extends RowAdapter {

    /**
     * Handed to each row's favorite view; the detail-page subclasses pass null.
     */
    protected final String mPageName;

    public EventAdapter(FragmentActivity activity, Cursor cursor, View.OnClickListener onClickListener, String pageName) {
        super(activity, cursor, onClickListener);
        mPageName = pageName;
    }

    /**
     * Open the reminder dialog of an event
     */
    public static void onReminderClickListener(FragmentActivity activity, int eventSerial) {
        // No dialog is shown for an absent or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            final ReminderDialog_F dialog = new ReminderDialog_F();
            final Bundle args = new Bundle();
            // The int serial is widened back to a long under the key event_serial.
            args.putLong("event_serial", eventSerial);
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        // Every row uses the same layout, so the list needs only one view type.
        return R.layout.row_event;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Column indexes are looked up by name in Event.getProjectionEvents(), so the cursor must
        // have been queried with that projection.
        final long serial = cursor.getLong(Event.getProjectionEvents().index("_id"));
        final Event event = new Event(serial);
        setViewTag(view, serial);

        ((TextView) getViewHolder(view).getView(R.id.title)).setText(event.name());
        ViewUtil.setTvText((TextView) getViewHolder(view).getView(R.id.subtitle), Event.getDateTimeFormatted(
                cursor.getString(Event.getProjectionEvents().index("event.time_start")),
                cursor.getString(Event.getProjectionEvents().index("event.time_stop")),
                cursor.getString(Event.getProjectionEvents().index("event.time_display"))));

        final ImageView thumbnail = (ImageView) getViewHolder(view).getView(R.id.thumbnail);
        ImageUtil.PopulateImageView.with(thumbnail, event.picture_url())
                .placeholder(Theme.DrawableBuilder.with(context).res(R.drawable.placeholder_generic).build())
                .run();

        ((FavoriteView) getViewHolder(view).getView(R.id.favorite_view)).initFavoriteViewWith(event, mPageName, mActivity,
                CONFIG.enableFavoriteSeparatorForType(event.getType()));

        final ImageButton reminderBtn = (ImageButton) getViewHolder(view).getView(R.id.btn_reminder);
        // Set on every bind, because a recycled row still shows the icon of the event it held
        // before.
        AgendaUtil.setReminderIcon(event.getAgendaObj(), reminderBtn);
        // The listener is replaced on each bind so a recycled row never opens the previous event's
        // reminder.
        reminderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The long serial is narrowed to int here and widened again inside
                // onReminderClickListener.
                onReminderClickListener(mActivity, (int) serial);
            }
        });
    }
}
