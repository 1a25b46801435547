/*
 * Tests the audio tour for venue 10, whose stops are serials 11 to 14. TourDbHelper saves progress
 * per stop and tour, and from those rows it derives the tour status, the next stop, the reset
 * state and the discover link. The tour and discover list screens are also opened and their rows
 * checked. setUp starts the app and empties tour_stop_progress, so each test starts with no
 * progress. save() writes one row for tour 10 through the helper.
 */
package com.pritelor.tour;

import static com.pritelor.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritelor.AppTestUtil;
import com.pritelor.config.SEMANTICS;
import com.pritelor.tour.model.TourDbHelper;
import com.pritelor.tour.model.TourStopProgress;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /**
     * Venue 10, the tour whose stop list is asserted below as 11, 12, 13 and 14.
     */
    private static final Venue TOUR = new Venue(10);

    private DualPanelActivity mActivity;
    private final TourDbHelper mHelper = new TourDbHelper();

    @Before
    public void setUp() throws Exception {
        mActivity = AppTestUtil.startApp();
        // Progress rows live in the user database and would otherwise persist between tests.
        UserData.getInstance().getdb().execSQL("DELETE FROM tour_stop_progress");
    }

    @After
    public void tearDown() {
        AppTestUtil.stopApp();
    }

    private void save(long stop, long seconds, boolean complete, boolean enabled) {
        // Keyed by stop and tour; a second save for the same pair replaces the row.
        TourStopProgress progress = new TourStopProgress(stop, 10);
        progress.setProgressSeconds(seconds);
        progress.setIsComplete(complete);
        progress.setEnabled(enabled);
        mHelper.saveTourStopProgress(progress);
    }

    @Test
    public void tourScreenListsStopsWithStatusAndOpensAStop() throws Exception {
        // Stop 11 is done, 12 is 30 s in, 13 is disabled, and 14 has no row.
        save(11, 0, true, true);
        save(12, 30, false, true);
        save(13, 0, false, false);
        NavigationItem tour = null;
        // Keeps the last tab with this title, or null if none has it.
        for (NavigationItem item : NavigationTabs.getInstance(mActivity).getTabs()) {
            tour = "Artist Alley Audio Tour".equals(item.getTitle()) ? item : tour;
        }
        ListView list = (ListView) AppTestUtil.open(mActivity, tour.getNav()).getView();
        // Measured and laid out so the ListView creates its rows; 4000 px is tall enough for every
        // row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The disabled stop keeps its row, only hidden.
        assertEquals(4, list.getChildCount());

        // null marks the hidden row of the disabled stop.
        String[] titles = {"Stop 1: Entrance", "Stop 2: Sketch Corner", null, "Stop 4: Exit Gallery"};
        // Stop 4 has no progress, so its status view is hidden.
        String[] statuses = {SEMANTICS.audioTourStatusCompleted(), SEMANTICS.audioTourStatusInProgress(), null, null};
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            if (titles[i] == null) {
                assertEquals("disabled stop hidden", View.GONE, row.getVisibility());
                continue;
            }
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("Artist Alley Audio Tour", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail).getVisibility());
            TextView status = (TextView) row.findViewById(R.id.status);
            if (statuses[i] == null) {
                assertEquals(View.GONE, status.getVisibility());
            } else {
                assertEquals(statuses[i], status.getText().toString());
                assertEquals(View.VISIBLE, status.getVisibility());
            }
        }

        // The second row is stop 12, so the opened screen's serial is "12".
        list.getChildAt(1).performClick();
        waitFor(() -> "12".equals(((AzimovFragmentImpl) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getNav().getSerial()));
    }

    @Test
    public void progressIsKeptPerStopAndTourAndGivesTheTourStatus() {
        // A stop with no row still yields progress, with 0 seconds.
        assertEquals(0, mHelper.getTourStopProgress(11, 10).getProgressSeconds());
        assertEquals(TourStatus.NOT_STARTED, mHelper.getTourStatus(TOUR));

        save(11, 42, false, true);
        save(11, 7, false, true);    // same stop and tour: replaced
        // Same stop under tour 20 is its own row and does not touch tour 10's.
        TourStopProgress otherTour = new TourStopProgress(11, 20);
        otherTour.setIsComplete(true);
        mHelper.saveTourStopProgress(otherTour);
        assertEquals(7, mHelper.getTourStopProgress(11, 10).getProgressSeconds());
        assertTrue(mHelper.getTourStopProgress(11, 20).isComplete());
        assertFalse(mHelper.getTourStopProgress(11, 10).isComplete());
        // Stop 11 of tour 10 is 7 s in and not complete, so the tour is in progress.
        assertEquals(TourStatus.IN_PROGRESS, mHelper.getTourStatus(TOUR));

        // a completed stop of another tour does not count; a disabled stop is not needed
        save(2, 0, true, true);
        save(11, 0, true, true);
        save(12, 0, true, true);
        save(13, 0, false, false);
        // Stop 14 has no completed row yet, and stop 2 is not in this tour, so it does not help.
        assertEquals(TourStatus.IN_PROGRESS, mHelper.getTourStatus(TOUR));
        // With 11, 12 and 14 done and 13 disabled, every enabled stop is complete.
        save(14, 0, true, true);
        assertEquals(TourStatus.COMPLETE, mHelper.getTourStatus(TOUR));
        // a venue without stops counts as complete
        assertEquals(TourStatus.COMPLETE, mHelper.getTourStatus(new Venue(3)));
        // The serials come back in the tour's stop order.
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L), mHelper.getTourStopSerialList(TOUR));
    }

    @Test
    public void nextStopSkipsCompleteAndDisabledStopsAndResetClearsProgress() {
        // With no rows the first stop, 11, is next.
        assertEquals(11, mHelper.getTourNextStop(TOUR));
        save(11, 0, true, true);
        save(12, 0, false, false);
        save(13, 20, false, true);
        // 11 is complete and 12 disabled, so 13, still in progress, comes next.
        assertEquals(13, mHelper.getTourNextStop(TOUR));
        save(13, 0, true, true);
        save(14, 0, true, true);
        assertEquals("all done: the last stop", 14, mHelper.getTourNextStop(TOUR));
        // A venue without stops has no next stop, which is given as -1.
        assertEquals("no stops", -1, mHelper.getTourNextStop(new Venue(3)));

        // The reset clears the progress but keeps the disabled flag of stop 12, and the next stop
        // goes back to 11.
        mHelper.resetTour(TOUR);
        assertEquals(TourStatus.NOT_STARTED, mHelper.getTourStatus(TOUR));
        TourStopProgress disabled = mHelper.getTourStopProgress(12, 10);
        assertFalse(disabled.isEnabled());
        assertEquals(11, mHelper.getTourNextStop(TOUR));
    }

    @Test
    public void discoverPageListsTheTourGroupAndOpensAnObject() throws Exception {
        // Both a venue of -1 and venue 1, which has no discover link, give null; venue 10 links to
        // the artist-alley group.
        assertNull(mHelper.getDiscoverPageNav(-1));
        assertNull("no discover link", mHelper.getDiscoverPageNav(1));
        assertEquals("artist-alley", mHelper.getDiscoverPageNav(10).getGroupId());

        NavigationItem discover = null;
        for (NavigationItem item : NavigationTabs.getInstance(mActivity).getTabs()) {
            discover = "Discover".equals(item.getTitle()) ? item : discover;
        }
        // The Discover tab opens that same group.
        assertEquals("artist-alley", discover.getNav().getGroupId());
        ListView list = (ListView) AppTestUtil.<Discover_Fragment>open(mActivity, discover.getNav()).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The group holds two objects: the tour and a stage.
        assertEquals(2, list.getChildCount());
        assertEquals("Artist Alley Audio Tour", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Four stops, about 20 minutes", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Main Events Stage", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // The second row is the stage, serial "2".
        list.getChildAt(1).performClick();
        waitFor(() -> "2".equals(((AzimovFragmentImpl) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getNav().getSerial()));
    }
}
