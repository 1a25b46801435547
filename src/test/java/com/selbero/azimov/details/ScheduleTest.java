/*
 * Checks the schedule screen the app opens first: a tab strip and a pager of per-day lists, found
 * by child index in the fragment's root view. pager and currentPage depend on that child order,
 * and rows builds each list row from the adapter to read its title. Some tests hide events by SQL
 * on the database and restore them in finally blocks. Others check the day chosen first and the
 * day kept through DaySelectorUtil.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import net.sqlcipher.database.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.view.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the schedule, one tab per festival day, the chosen day kept, rows opening details. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Relies on the root holding the pager as its second child, after the tab strip at index 0.
     */
    private static ViewPager pager(Fragment f) {
        return (ViewPager) ((ViewGroup) f.getView()).getChildAt(1);
    }

    /**
     * Rows are built through the adapter rather than taken from the list's children, so rows
     * outside the visible area are read too and no layout pass is needed.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /** The shown day's list: the pager adds the current page first, then its neighbours. */
    private static ListView currentPage(ViewPager pager) {
        return (ListView) pager.getChildAt(0);
    }

    @Test
    public void festivalDaysAreTabsAndTheChosenDayIsKept() throws Exception {
        DualPanelActivity a = AppRun.start("2026-07-01 12:00:00");
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(f instanceof Schedule_Pager_Fragment);
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) ((ViewGroup) f.getView()).getChildAt(0);
        // Festival time (Los Angeles): the 03:00 UTC concert of July 5 is on Saturday, July 4.
        assertEquals("[ALL, FRI, JUL 3, SAT, JUL 4]", DetailsPageTest.texts(strip, new ArrayList<>()).toString());
        ViewPager pager = pager(f);
        // The closest day with events is chosen first.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("[Opening Ceremony, Voice Actor Panel]", rows(currentPage(pager)).toString());

        // Switching pages stores that day; it must equal the timestamp at the same index of
        // getAvailableDatesTimestamp, so that array shares the pager's indexing.
        pager.setCurrentItem(2);
        AppRun.idle();
        assertEquals(DaySelectorUtil.getAvailableDatesTimestamp(a)[2], DaySelectorUtil.getSelectedDay(a));

        // Opened again from the drawer, the schedule shows the kept day.
        Fragment again = AppRun.open(a, NavigationTabs.getInstance(a).getFirstNav());
        // The new fragment reads the stored day when it is built, so its pager starts at index 2
        // rather than at the closest day.
        assertEquals(2, pager(again).getCurrentItem());
    }

    @Test
    public void dayListsLeaveOutWhatTheDayTabsLeaveOut() throws Exception {
        DualPanelActivity a = AppRun.start("2026-07-01 12:00:00");
        SQLiteDatabase db = Database.getDB().getSQLiteDatabase();
        // Two separate exclusion paths: event 101 is hidden from the listing and event 102 is
        // disallowed; the day lists must drop both.
        db.execSQL("UPDATE event SET show_whatson = 0 WHERE serial = 101");
        db.execSQL("UPDATE Allowed SET allowed = 0 WHERE id = 102 AND type = 'event'");
        try {
            // ALL_DAYS selects tab 0, so the list spans every day and only the two filters can
            // remove rows.
            DaySelectorUtil.setSelectedDay(a, DaySelectorUtil.ALL_DAYS);
            Fragment f = AppRun.open(a, NavigationTabs.getInstance(a).getFirstNav());
            assertEquals(0, pager(f).getCurrentItem());
            assertEquals("[Opening Ceremony, Anime Concert]", rows(currentPage(pager(f))).toString());
        } finally {
            // Restores sit in finally so a failed assertion still puts both rows back.
            db.execSQL("UPDATE event SET show_whatson = 1 WHERE serial = 101");
            db.execSQL("UPDATE Allowed SET allowed = 1 WHERE id = 102 AND type = 'event'");
        }
    }

    /** A day filter without events fails each time, not giving the former filter's days; with no event shown there is no day. */
    @Test
    public void withoutEventsThereAreNoDays() throws Exception {
        DualPanelActivity a = AppRun.start("2026-07-01 12:00:00");
        assertTrue(DaySelectorUtil.init(a, false, "2"));
        // The second identical call checks that the failure repeats and is not masked by state
        // left from the earlier successful filter.
        assertFalse(DaySelectorUtil.init(a, false, "3"));
        assertFalse(DaySelectorUtil.init(a, false, "3"));

        SQLiteDatabase db = Database.getDB().getSQLiteDatabase();
        // Every event is hidden, so no day has events.
        db.execSQL("UPDATE event SET show_whatson = 0");
        try {
            DaySelectorUtil.clearSelectedDay(a);
            // With no days available, the cleared selection reads back as 0.
            assertEquals(0, DaySelectorUtil.getSelectedDay(a));
            Fragment f = AppRun.open(a, NavigationTabs.getInstance(a).getFirstNav());
            // Zero pages: not even the ALL page is built when no event is shown.
            assertEquals(0, pager(f).getAdapter().getCount());
        } finally {
            db.execSQL("UPDATE event SET show_whatson = 1");
        }
    }

    @Test
    public void reminderIconOfAShownRowFollowsTheReminder() throws Exception {
        DualPanelActivity a = AppRun.start("2026-07-01 12:00:00");
        // The calendar cursor lets the dialog's confirm write the event.
        ReminderTest.deviceCalendar();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = currentPage(pager(f));
        // The list has children only after layout, which waitFor lets run; reading child 0 earlier
        // would find none.
        AppRun.waitFor(() -> list.getChildCount() > 0);
        assertFalse(list.getChildAt(0).findViewById(R.id.btn_reminder).isSelected());
        list.getChildAt(0).findViewById(R.id.btn_reminder).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The icon is the button's selected state, changed by posted work, so the test waits for
        // it instead of asserting once.
        AppRun.waitFor(() -> list.getChildAt(0).findViewById(R.id.btn_reminder).isSelected());
    }

    @Test
    public void eventRowOpensItsDetails() throws Exception {
        DualPanelActivity a = AppRun.start("2026-07-01 12:00:00");
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = currentPage(pager(f));
        // Position 1 of the first day is event 101; the click replaces the schedule in
        // content_frame with that event's details.
        View row = list.getAdapter().getView(1, null, list);
        row.performClick();
        AppRun.idle();
        Fragment details = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(details instanceof DetailsView_Fragment);
        assertEquals(101, ((DetailsView_Fragment) details).getNav().getIntSerial());
    }
}
