/*
 * Builds an AlertDialog for the event whose serial is in the arguments, showing the event's name
 * and formatted time. Whether the positive button adds a reminder or removes the existing one
 * depends on EventAgenda.hasReminder, read when the dialog is created. Adding writes a calendar
 * event and a 15-minute alert reminder through CalendarContract, then stores both row ids in
 * Prefs. Removing deletes the calendar event by its stored id and clears both keys. Either way, an
 * OnAgendaObjReminderChanged is posted afterwards.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.util.Date;

/**
 * Reminder dialog of one event (argument "event_serial"): sets the event's reminder, or removes
 * the one it has. The reminder is an entry of the device calendar with an alert; its ids are kept
 * in Prefs under Event.PREF_CALENDAR / PREF_REMINDER + serial, where Event.EventAgenda reads them;
 * OnAgendaObjReminderChanged tells the screens showing it.
 */
public class ReminderDialog_F extends DialogFragment {

    private static final String TAG = "com.selbero.azimov.fragments.ReminderDialog_F";
    /**
     * Minutes before DTSTART at which the alert fires; for example, an event starting at 10:00
     * alerts at 09:45.
     */
    private static final int REMINDER_MINUTES = 15;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null; a missing "event_serial" key reads as 0L.
        final Event event = new Event(getArguments().getLong("event_serial"));
        final Event.EventAgenda agenda = new Event.EventAgenda(event);
        // Read once, so the button's label and its action stay consistent for as long as the
        // dialog is open.
        final boolean has = agenda.hasReminder();
        return new AlertDialog.Builder(getActivity())
                .setTitle(event.name())
                .setMessage(Event.getDateTimeFormatted(event.getValue("time_start"), event.getValue("time_stop"),
                        event.getValue("time_display")))
                .setPositiveButton(has ? getString(R.string.remove_reminder) : SEMANTICS.detailEventReminderAdd(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (has) {
                                    removeFromCalendar(event);
                                } else {
                                    addToCalendar(event);
                                }
                                // Posted after either branch returns, including when addToCalendar
                                // found no writable calendar and stored nothing.
                                BusProvider.post(new OnAgendaObjReminderChanged(agenda, false));
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Puts the event into the device's first writable calendar with a reminder REMINDER_MINUTES
     * before it starts, and records the calendar entry (PREF_CALENDAR) and the reminder (PREF_REMINDER).
     */
    private void addToCalendar(Event event) {
        final ContentResolver resolver = getActivity().getContentResolver();
        // An access level at or above CAL_ACCESS_CONTRIBUTOR means the calendar accepts new
        // events; with no sort order given, the first row returned is used.
        final Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        try {
            // With a null cursor or no rows, the method logs and returns without inserting
            // anything or writing Prefs.
            if (calendars == null || !calendars.moveToFirst()) {
                Log.w(TAG, "no writable calendar");
                return;
            }
            // The start time must parse, because getTime() is called on it unconditionally below.
            final Date start = DateUtil.datetime_from_utc(event.getValue("time_start"));
            final Date stop = DateUtil.datetime_from_utc(event.getValue("time_stop"));
            final ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
            values.put(CalendarContract.Events.TITLE, event.name());
            values.put(CalendarContract.Events.DTSTART, start.getTime());
            // With no stop time, the entry ends when it starts, which gives it zero length.
            values.put(CalendarContract.Events.DTEND, (stop != null ? stop : start).getTime());
            // Times are stored as epoch milliseconds and labelled with the festival's time zone,
            // not the device's.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, DateUtil.getFestivalTimeZone().getID());
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            // parseId takes the trailing id of the returned Uri; that new event id is what the
            // reminder row below points at.
            final long calendarEvent = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
            final ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, calendarEvent);
            reminder.put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            final long reminderId = ContentUris.parseId(resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder));
            // Keys are the constant followed by the serial, so event 42 is stored under
            // PREF_CALENDAR + "42" and PREF_REMINDER + "42".
            Prefs.getInstance().put(Event.PREF_CALENDAR + event.serial(), calendarEvent);
            Prefs.getInstance().put(Event.PREF_REMINDER + event.serial(), reminderId);
        } finally {
            // Runs on every path, including the early return when no calendar was found.
            DatabaseUtil.closeCursor(calendars);
        }
    }

    /** Deletes the event's calendar entry (and with it its reminder) and both keys. */
    private void removeFromCalendar(Event event) {
        // The default of -1 means no entry was stored, so the delete runs only for a stored id.
        final long calendarEvent = Prefs.getInstance().get(Event.PREF_CALENDAR + event.serial(), -1L);
        if (calendarEvent >= 0) {
            getActivity().getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent), null, null);
        }
        // Both keys are cleared even when no entry was stored or the delete matched no row.
        Prefs.getInstance().remove(Event.PREF_CALENDAR + event.serial());
        Prefs.getInstance().remove(Event.PREF_REMINDER + event.serial());
    }
}
