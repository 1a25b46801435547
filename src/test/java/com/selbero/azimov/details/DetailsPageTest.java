/*
 * Checks the details page that DetailsView_Fragment shows for a DB item: its header, its tab strip
 * and section pager, the share and done menu items, and how its sections reload. Each test starts
 * the app with AppRun.start and opens a page with openDetails. It then reads the page back as the
 * list of shown texts from texts; the other detail test classes use these two helpers too. Reloads
 * happen when an event is posted on BusProvider and the main looper runs through AppRun.idle.
 * Tests that change database rows or the Sync prefs undo the change in finally, so each test
 * starts from the same data.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RefreshDetailSections;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the details page of a DB item, built from details_section / details_tab, its share menu and refresh. */
@RunWith(RobolectricTestRunner.class)
public class DetailsPageTest {

    /**
     * Walks the views depth-first and adds the text of each shown TextView in child order. It
     * returns the same list it was given, so calls can be chained. A TextView is a leaf here. A
     * hidden ViewGroup is still walked, but isShown is false for the TextViews under it, so they
     * are skipped.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Opens the Nav and asserts that a DetailsView_Fragment came up. It then waits until the
     * section pager has an adapter and at least one child page, because sections load after the
     * fragment shows. If they never load, AppRun.waitFor throws "timed out".
     */
    static Fragment openDetails(DualPanelActivity a, Nav nav) throws Exception {
        final Fragment f = AppRun.open(a, nav);
        assertTrue(f instanceof DetailsView_Fragment);
        final ViewPager pager = f.getView().findViewById(R.id.detail_pager_sections);
        AppRun.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return f;
    }

    @Test
    public void eventPageShowsHeaderAndSectionsInTabs() throws Exception {
        DualPanelActivity a = AppRun.start();
        Fragment f = openDetails(a, new Nav(new Event(101)));
        View header = f.getView().findViewById(R.id.detail_header);
        // The expected date text comes from Event.getDateTimeFormatted with the same start and end
        // strings, so the check follows that method's format.
        assertTrue(texts(header, new ArrayList<>()).containsAll(Arrays.asList("Voice Actor Panel", "Panels",
                Event.getDateTimeFormatted("2026-07-03 20:00:00", "2026-07-03 21:00:00", null))));
        View strip = f.getView().findViewById(R.id.detail_tabs);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Two tabs, so the strip is visible. Its shown labels are, in order, INFO then LOCATION.
        assertEquals("[INFO, LOCATION]", texts(strip, new ArrayList<>()).toString());
        assertEquals("Voice Actor Panel", ((DetailsView_Fragment) f).getTitle().toString());

        // Share menu: the object's name through the chooser.
        RoboMenu menu = new RoboMenu(a);
        // The fragment fills a RoboMenu, so the share item can be clicked without a real toolbar.
        f.onCreateOptionsMenu(menu, a.getMenuInflater());
        ((RoboMenuItem) menu.findItem(R.id.menu_details_share)).click();
        // The share click starts a chooser. Its wrapped intent in EXTRA_INTENT carries the
        // object's name as EXTRA_TEXT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Voice Actor Panel", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Attendee 1's tag "Gaming" made active (1) or not (0) in the DB. */
    private static void gaming(int active) {
        // The value is bound as a parameter. Only the row for attendee 1 and tag 3 changes.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE attendee_tag SET active = ? WHERE attendee_ref = 1 AND tag_ref = 3",
                new Object[]{active});
    }

    @Test
    public void sectionsReloadOnRefreshAndOnProfileUpdateOfTheSignedInAttendee() throws Exception {
        DualPanelActivity a = AppRun.start();
        View page = openDetails(a, new Nav(new Attendee(1))).getView();
        // Before gaming(1), the page shows the active tags Cosplay and Manga.
        assertTrue(texts(page, new ArrayList<>()).containsAll(Arrays.asList("Cosplay", "Manga")));
        gaming(1);
        try {
            // The page is not the signed-in attendee's: it stays as it is.
            BusProvider.post(new AttendeeApi.OnAttendeeProfileUpdated());
            AppRun.idle();
            assertFalse(texts(page, new ArrayList<>()).contains("Gaming"));
            // Sets attendee_id to 1 in the Sync prefs of the current pid. After that, the same
            // OnAttendeeProfileUpdated event reloads the page, and the newly active Gaming tag
            // shows.
            Sync.getSharedPrefs(Model.getPid()).edit().putInt("attendee_id", 1).commit();
            BusProvider.post(new AttendeeApi.OnAttendeeProfileUpdated());
            AppRun.idle();
            assertTrue(texts(page, new ArrayList<>()).contains("Gaming"));

            gaming(0);
            // RefreshDetailSections reloads the sections too. With the tag off again, Gaming goes
            // away.
            BusProvider.post(new RefreshDetailSections());
            AppRun.idle();
            assertFalse(texts(page, new ArrayList<>()).contains("Gaming"));
        } finally {
            // The tag and attendee_id are reset even if an assertion above fails, because the DB
            // and prefs outlive this test.
            gaming(0);
            Sync.getSharedPrefs(Model.getPid()).edit().remove("attendee_id").commit();
        }
    }

    @Test
    public void reloadReadsTheObjectAndItsRowsAgain() throws Exception {
        DualPanelActivity a = AppRun.start();
        View page = openDetails(a, new Nav(new Event(101))).getView();
        // Changes the event's own name and one of its data_extension titles. The page must show
        // both after RefreshDetailSections, so the reload reads the event row and its data rows
        // again.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE event SET name = 'Voice Actor Q&A' WHERE serial = 101");
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET title = 'Call the front desk' WHERE serial = 3");
        try {
            BusProvider.post(new RefreshDetailSections());
            AppRun.idle();
            List<String> texts = texts(page, new ArrayList<>());
            // The message is the whole text list, so a failure shows what the page held.
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Voice Actor Q&A", "Call the front desk")));
            // The old title must be gone, not merely shown next to the new one.
            assertFalse(texts.contains("Call the panel desk"));
        } finally {
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE event SET name = 'Voice Actor Panel' WHERE serial = 101");
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET title = 'Call the panel desk' WHERE serial = 3");
        }
    }

    @Test
    public void doneOfTheEditingPageSavesTheEditedValues() throws Exception {
        DualPanelActivity a = AppRun.start();
        openDetails(a, new Nav(new Event(101)));
        // The plain page opens first, then the editing page of the same event on top of it.
        Fragment edit = openDetails(a, new Nav(new Nav(new Event(101)).toString() + "&editing=1"));
        try {
            ((TextView) edit.getView().findViewById(R.id.descriptionText)).setText("A talk with the cast.");
            ((TextView) AppRun.row(edit.getView(), "panels@example.com").findViewById(R.id.title)).setText("cast@example.com");
            RoboMenu menu = new RoboMenu(a);
            edit.onCreateOptionsMenu(menu, a.getMenuInflater());
            ((RoboMenuItem) menu.findItem(R.id.menu_details_done)).click();
            // Clicking Done leaves a page in content_frame whose Nav is not editing.
            AppRun.idle();
            a.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertFalse(((DetailsView_Fragment) shown).getNav().isEditing());
            // The saved description appears only after the page reloads, so the test polls for it.
            AppRun.waitFor(() -> texts(shown.getView(), new ArrayList<>()).contains("A talk with the cast."));
            AppRun.row(shown.getView(), "Send an e-mail").performClick();
            // The mail row now links to the edited address.
            assertEquals("mailto:cast@example.com", shadowOf(a).getNextStartedActivity().getDataString());
        } finally {
            // Writes back the values of rows 1 and 2, the description and the e-mail edited above.
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET value = ? WHERE serial = 1",
                    new Object[]{"Meet the voices behind your favourite characters: a talk, then questions from the audience and an autograph line."});
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET value = 'panels@example.com' WHERE serial = 2");
        }
    }

    @Test
    public void singleTabHidesTheStripAndNavTabSelectsTab() throws Exception {
        DualPanelActivity a = AppRun.start();
        Fragment venue = openDetails(a, new Nav(new Venue(2)));
        // Venue 2 has a single section tab, so the strip is GONE.
        assertEquals(View.GONE, venue.getView().findViewById(R.id.detail_tabs).getVisibility());

        Nav nav = new Nav(new Event(100));
        // tab counts from 1: tab=2 selects pager item 1.
        nav = new Nav(nav.toString() + "&tab=2");
        Fragment event = openDetails(a, nav);
        assertEquals(1, ((ViewPager) event.getView().findViewById(R.id.detail_pager_sections)).getCurrentItem());
    }
}
