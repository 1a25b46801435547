package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An event row. Times (time_start, time_stop) are UTC "yyyy-MM-dd HH:mm:ss"; time_display, when
 * set, replaces the formatted time. Events sharing a sibling_ref are showings of the same event.
 */
public class Event extends DataObject {

    private static final String TAG = "com.selbero.azimov.model.Event";

    /** Prefs keys (+ event serial) set while the event has a reminder / a calendar entry. */
    public static final String PREF_REMINDER = "PREF_EVENT_REMINDER_";
    public static final String PREF_CALENDAR = "PREF_EVENT_CALENDAR_";

    /**
     * Built once and shared; rebuilt on the next use after clearProjection().
     */
    private static EventProjection sProjection;

    public Event(long serial) {
        super("event", "event", serial);
    }

    @Override
    public AgendaObj getAgendaObj() {
        return new EventAgenda(this);
    }

    /**
     * Loads this event and the other showings of it (same sibling_ref), ordered by start time,
     * with the columns of {@link #getProjectionEvents()}.
     */
    public SqlCursorLoader selfAndSiblingsCursorLoader(Context context) {
        final String serial = String.valueOf(serial());
        final SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT " + getProjectionEvents().columnsSql());
        query.sqlAppend(" FROM event LEFT JOIN venue ON venue.serial = event.venue_ref");
        query.sqlAppend(" WHERE event.serial = ?");
        query.sqlArgsAppend(serial);
        // The serial is bound a second time for the subquery. Events with a null sibling_ref match
        // only through their own serial.
        query.sqlAppend(" OR (event.sibling_ref IS NOT NULL AND event.sibling_ref = (SELECT sibling_ref FROM event WHERE serial = ?))");
        query.sqlArgsAppend(serial);
        // The serial breaks ties, giving showings with the same start a stable order.
        query.sqlAppend(" ORDER BY event.time_start, event.serial");
        return new SqlCursorLoader(context, query);
    }

    public static synchronized EventProjection getProjectionEvents() {
        if (sProjection == null) {
            // A fixed column order that index() relies on; "_id" is the row id name Android cursor
            // adapters expect.
            sProjection = new EventProjection("event.serial AS _id", "event.name", "event.time_start",
                    "event.time_stop", "event.time_display", "venue.serial");
        }
        return sProjection;
    }

    /** Called when a new database is opened. */
    public static synchronized void clearProjection() {
        sProjection = null;
    }

    /**
     * The display text if any, else the start and stop in the festival time zone,
     * e.g. "Sat, Jul 6 10:00 AM - 11:30 AM".
     */
    public static String getDateTimeFormatted(String start, String stop, String display) {
        if (!TextUtils.isEmpty(display)) {
            return display;
        }
        // An empty start, or one that yields no date, gives "".
        final Date startDate = TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
        if (startDate == null) {
            return "";
        }
        // Built per call because SimpleDateFormat is not thread-safe.
        final SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
        final SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        final SimpleDateFormat dayKey = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(DateUtil.getFestivalTimeZone());
        time.setTimeZone(DateUtil.getFestivalTimeZone());
        dayKey.setTimeZone(DateUtil.getFestivalTimeZone());
        String result = day.format(startDate);
        final Date stopDate = TextUtils.isEmpty(stop) ? null : DateUtil.datetime_from_utc(stop);
        // The stop is shown only when it is after the start; an equal or earlier stop is left out.
        if (stopDate != null && stopDate.after(startDate)) {
            // Days are compared as yyyyMMdd in the festival zone. The same day gives "... - 11:30
            // AM"; a later day gives "... - Sun, Jul 7 1:00 AM".
            final boolean sameDay = dayKey.format(startDate).equals(dayKey.format(stopDate));
            result += " - " + (sameDay ? time.format(stopDate) : day.format(stopDate));
        }
        return result;
    }

    /** The event's serial in the originating system (used for document paths); the serial itself if none. */
    public static String getOriginalSerial_from_serial(long serial) {
        // Builds an Event and loads its whole row just to read this one column.
        final String original = new Event(serial).getValue("original_serial");
        return TextUtils.isEmpty(original) ? String.valueOf(serial) : original;
    }

    /**
     * Start (ms) of the festival day to show first: today if it has events, else the next day with
     * events, else the last one. -1 when there are no timed events.
     */
    public static long startOfTheClosestDayTimestamp() {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return -1;
        }
        // Same day boundaries as DaySelectorUtil: festival offset minus the midnight hour.
        int offsetHours = DateUtil.getFestivalTimeZone().getOffset(DateUtil.currentDateTime().getTime()) / 3600000;
        // E.g. UTC+2 with a midnight hour of 4 gives -2, so a 01:00 UTC start (03:00 local) counts
        // as the previous day.
        offsetHours -= DateUtil.getMidnight_hour();
        final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFormat.setTimeZone(DateUtil.getFestivalTimeZone());
        final long now = DateUtil.currentDateTime().getTime();
        long chosen = -1;
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT DISTINCT date(time_start, ?) AS day FROM event WHERE time_start IS NOT NULL ORDER BY day",
                    new String[]{offsetHours + " hour"});
            while (cursor != null && cursor.moveToNext()) {
                final String day = cursor.getString(0);
                if (TextUtils.isEmpty(day)) {
                    continue;
                }
                chosen = DateUtil.midnight(dayFormat.parse(day)).getTime();
                // Days come ascending, so this stops at the first day whose 24 hours end after
                // now, i.e. today or later. If none does, the last day stays chosen.
                if (chosen + 24L * 3600000L > now) {
                    break;
                }
            }
        } catch (ParseException | RuntimeException e) {
            // Returns the day chosen before the failure, or -1.
            Log.e(TAG, "startOfTheClosestDayTimestamp", e);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return chosen;
    }

    /**
     * The columns of the event list queries; index(key) gives a column's position.
     */
    public static class EventProjection {

        private final List<String> mColumns;

        EventProjection(String... columns) {
            mColumns = Arrays.asList(columns);
        }

        /** Position of a column given by its name or alias, e.g. "_id" or "event.time_start"; -1 if absent. */
        public int index(String key) {
            for (int i = 0; i < mColumns.size(); i++) {
                final String column = mColumns.get(i);
                // The alias must follow " AS " exactly: index("_id") gives 0,
                // index("venue.serial") gives 5, and index("serial") gives -1.
                if (column.equals(key) || column.endsWith(" AS " + key)) {
                    return i;
                }
            }
            return -1;
        }

        public String columnsSql() {
            return TextUtils.join(", ", mColumns);
        }
    }

    /**
     * The agenda side of an event: reminders and calendar entries, kept in Prefs under
     * {@link #PREF_REMINDER} / {@link #PREF_CALENDAR} + serial.
     */
    public static class EventAgenda implements AgendaObj {

        private final Event mEvent;

        public EventAgenda(Event event) {
            mEvent = event;
        }

        @Override
        public long getAgendaSerial() {
            return mEvent.serial();
        }

        @Override
        public boolean hasReminder() {
            // Only the presence of the key counts; its value is ignored.
            return Prefs.getInstance().contains(PREF_REMINDER + mEvent.serial());
        }

        @Override
        public boolean isAddedToCalendar() {
            return Prefs.getInstance().contains(PREF_CALENDAR + mEvent.serial());
        }

        /** Only events that have not started yet can get a reminder. */
        public boolean isRemindable() {
            final String start = mEvent.getValue("time_start");
            final Date startDate = TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
            // An event starting exactly now is no longer remindable.
            return startDate != null && startDate.after(DateUtil.currentDateTime());
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the events have the same type and serial.
            return o instanceof EventAgenda && ((EventAgenda) o).mEvent.equals(mEvent);
        }

        @Override
        public int hashCode() {
            return mEvent.hashCode();
        }
    }
}
