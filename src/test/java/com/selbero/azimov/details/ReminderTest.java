package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the reminder section of an event page, its dialog and the sibling list. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = AppRun.start();
        AppRun.debugNow("2026-07-01 12:00:00");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
    }

    private View reminderRow(long event) throws Exception {
        Fragment f = DetailsPageTest.openDetails(mActivity, new Nav(new Event(event)));
        final View button = f.getView().findViewById(R.id.btn_reminder);
        final View row = (View) button.getParent();
        AppRun.waitFor(() -> row.getVisibility() == View.VISIBLE);
        return row;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private ReminderDialog_F reminderDialog() {
        AppRun.idle();
        return (ReminderDialog_F) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void dialogSetsAndClearsTheEventReminder() throws Exception {
        View row = reminderRow(100);
        assertEquals("ADD REMINDER", title(row));

        row.performClick();
        AlertDialog dialog = (AlertDialog) reminderDialog().getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(new Event.EventAgenda(new Event(100)).hasReminder());
        assertTrue(Prefs.getInstance().contains(Event.PREF_REMINDER + 100));
        assertEquals("EDIT REMINDER", title(row));

        row.performClick();
        ((AlertDialog) reminderDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(new Event.EventAgenda(new Event(100)).hasReminder());
        assertEquals("ADD REMINDER", title(row));
    }

    @Test
    public void siblingsAreListedAndOnlyRemindableOnesCount() throws Exception {
        View row = reminderRow(101);
        row.performClick();
        AppRun.idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        list.getListView().performItemClick(null, 1, 1);
        AppRun.idle();
        assertEquals(102, reminderDialog().getArguments().getLong("event_serial"));

        // Once the first showing has started one showing is left: no list, the dialog opens at once.
        reminderDialog().dismiss();
        AppRun.debugNow("2026-07-03 21:30:00");
        View later = reminderRow(101);
        later.performClick();
        assertNotNull(reminderDialog());
        assertEquals(101, reminderDialog().getArguments().getLong("event_serial"));
    }

    @Test
    public void pastEventHasNoReminderRow() throws Exception {
        AppRun.debugNow("2026-07-10 12:00:00");
        Fragment f = DetailsPageTest.openDetails(mActivity, new Nav(new Event(100)));
        for (int i = 0; i < 20; i++) {
            AppRun.idle();
            Thread.sleep(20);
        }
        assertEquals(View.GONE, ((View) f.getView().findViewById(R.id.btn_reminder).getParent()).getVisibility());
        assertNull(reminderDialog());
    }
}
