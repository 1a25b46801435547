/*
 * Exercises the event page's reminder row under Robolectric. setUp starts the app, fixes the debug
 * clock, grants calendar write access and gives the content resolver a one-calendar cursor, so
 * each test opens event details with a known time and calendar. reminderRow opens the page and
 * waits for the row to appear. Taps then go through reminderDialog, which drains the main looper
 * before reading the newest dialog. The tests check the stored reminder state, the inserts and
 * deletes the resolver recorded, and the row title.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the reminder section of an event page, its dialog and the sibling list. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * A new activity is started in each setUp, and every test opens its screens inside it.
     */
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = AppRun.start();
        // The clock is fixed before any page opens, so whether an event counts as upcoming never
        // depends on the real time.
        AppRun.debugNow("2026-07-01 12:00:00");
        // Granted up front so the reminder tap reaches the dialog;
        // withoutCalendarPermissionTheTapAsksForIt revokes it to test the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        deviceCalendar();
    }

    /** The device has one writable calendar, id 3. */
    static void deviceCalendar() {
        // Registers a cursor for the calendars query. moveToFirst always succeeds and getLong
        // returns 3 for any column, which is why the inserted event is checked against calendar id
        // 3. close does nothing and isClosed stays false, so the one cursor object keeps answering
        // after the code under test closes it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI,
                new BaseCursor() {
                    @Override
                    public boolean moveToFirst() {
                        return true;
                    }

                    @Override
                    public long getLong(int column) {
                        return 3;
                    }

                    @Override
                    public boolean isClosed() {
                        return false;
                    }

                    @Override
                    public void close() {
                    }
                });
    }

    /**
     * Opens the details page for the given event serial and returns the reminder button's parent,
     * which the tests click as the row. The row turns visible only after posted work runs, so
     * waitFor drives the main loop until it does; clicking earlier would hit a hidden row.
     */
    private View reminderRow(long event) throws Exception {
        Fragment f = DetailsPageTest.openDetails(mActivity, new Nav(new Event(event)));
        final View button = f.getView().findViewById(R.id.btn_reminder);
        final View row = (View) button.getParent();
        AppRun.waitFor(() -> row.getVisibility() == View.VISIBLE);
        return row;
    }

    /**
     * The title label is how the tests tell the add state from the edit state.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** The reminder dialog last shown (ReminderDialog_F). */
    private static AlertDialog reminderDialog() {
        // Pending main-loop work is drained first so that a dialog shown by a posted task is the
        // latest one; without it an older dialog, or none, would be returned.
        AppRun.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogSetsAndClearsTheEventReminder() throws Exception {
        // Event 100 starts without a reminder, so the row offers to add one.
        View row = reminderRow(100);
        assertEquals("ADD REMINDER", title(row));

        row.performClick();
        AlertDialog dialog = reminderDialog();
        assertEquals("Opening Ceremony", shadowOf(dialog).getTitle().toString());
        // Confirming only posts the work, so the idle call is needed before the stored state and
        // the title are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(new Event.EventAgenda(new Event(100)).hasReminder());
        assertEquals("EDIT REMINDER", title(row));
        // A calendar entry of the event with a reminder; both ids kept.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The first recorded insert is the calendar event and the second is its reminder.
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Opening Ceremony", entry.getAsString(CalendarContract.Events.TITLE));
        assertEquals(3L, (long) entry.getAsLong(CalendarContract.Events.CALENDAR_ID));
        // DTSTART is compared as UTC milliseconds, the form the calendar provider stores start
        // times in.
        assertEquals(DateUtil.datetime_from_utc("2026-07-03 17:00:00").getTime(), (long) entry.getAsLong(CalendarContract.Events.DTSTART));
        // Prefs keeps the inserted calendar event id under PREF_CALENDAR plus the serial; -1 is
        // returned if nothing was stored, which would fail the EVENT_ID match below.
        long id = Prefs.getInstance().get(Event.PREF_CALENDAR + 100, -1L);
        assertEquals(id, (long) resolver.getInsertStatements().get(1).getContentValues().getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertTrue(Prefs.getInstance().contains(Event.PREF_REMINDER + 100));

        // With a reminder set, the same row opens the dialog in its remove form.
        row.performClick();
        AlertDialog remove = reminderDialog();
        assertEquals("Remove reminder", remove.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(new Event.EventAgenda(new Event(100)).hasReminder());
        assertFalse(new Event.EventAgenda(new Event(100)).isAddedToCalendar());
        // Removal deletes the calendar event by the stored id, so the first deleted URI is the
        // events URI with that id appended.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), resolver.getDeletedUris().get(0));
        assertEquals("ADD REMINDER", title(row));
    }

    @Test
    public void withoutCalendarPermissionTheTapAsksForIt() throws Exception {
        // Revoked before the page opens so the first tap finds no permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        View row = reminderRow(100);
        row.performClick();
        AppRun.idle();
        // The tap shows no dialog at all and only asks the activity for WRITE_CALENDAR.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.WRITE_CALENDAR,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted: the next tap opens the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The same row is tapped again without reopening the page, so the permission is checked on
        // each tap.
        row.performClick();
        assertEquals("Opening Ceremony", shadowOf(reminderDialog()).getTitle().toString());
    }

    @Test
    public void siblingsAreListedAndOnlyRemindableOnesCount() throws Exception {
        // Event 101 has siblings, so the tap first shows a list dialog instead of the reminder
        // dialog.
        View row = reminderRow(101);
        row.performClick();
        AppRun.idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // Position 1 picks the second sibling; the reminder dialog that follows is a separate
        // dialog whose message is that sibling's formatted time range.
        list.getListView().performItemClick(null, 1, 1);
        AppRun.idle();
        AlertDialog dialog = reminderDialog();
        assertTrue(dialog != list);
        assertEquals(Event.getDateTimeFormatted("2026-07-04 20:00:00", "2026-07-04 21:00:00", null),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pastEventHasNoReminderRow() throws Exception {
        // The clock is moved past event 100 before the page opens, so the page treats the event as
        // over.
        AppRun.debugNow("2026-07-10 12:00:00");
        Fragment f = DetailsPageTest.openDetails(mActivity, new Nav(new Event(100)));
        // There is no visibility change to wait for, so the loop idles twenty times with short
        // sleeps to let posted results arrive before asserting the row stays GONE.
        for (int i = 0; i < 20; i++) {
            AppRun.idle();
            Thread.sleep(20);
        }
        assertEquals(View.GONE, ((View) f.getView().findViewById(R.id.btn_reminder).getParent()).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
