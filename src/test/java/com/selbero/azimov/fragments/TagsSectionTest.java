/*
 * Robolectric tests of the tags area on an attendee's details page, run against an EventServer
 * that is started for each test. setUp starts the server and the main screen, and tearDown
 * finishes the app before stopping the server, so no test sees another's state. details opens a
 * page and polls until the tags layout exists. listed flushes the main looper and counts the rows
 * of the list that the current fragment shows.
 */
package com.selbero.azimov.fragments;

import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class TagsSectionTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before start(), because the screen may load data from it
        // straight away.
        mServer = AttendeeTestApp.server();
        mActivity = start();
    }

    @After
    public void tearDown() {
        AttendeeTestApp.finish();
        mServer.stop();
    }

    /**
     * Opening a page returns before its sections exist, so this polls until the current fragment
     * has a root view that holds layout_tags. The assertion then gives a named failure if that
     * view never appeared.
     */
    private View details(long attendee) {
        Attendee.launchDetailsPageFromAttendeeSerial(attendee);
        // the sections load on a worker thread
        waitFor(() -> current(mActivity).getView() != null && current(mActivity).getView().findViewById(R.id.layout_tags) != null);
        View root = current(mActivity).getView();
        assertNotNull("tags section", root.findViewById(R.id.layout_tags));
        return root;
    }

    /**
     * Assumes the current fragment's root view is a ListView, and the cast throws otherwise.
     * idle() runs pending main-thread work first, so the adapter count includes rows posted by
     * loaders.
     */
    private int listed() {
        idle();
        ListView list = (ListView) current(mActivity).getView();
        return list.getAdapter().getCount();
    }

    /** Another attendee's tags: shown without buttons, the area opens /tags; the own page's selection lists the event's tags and saves the choice on the server. */
    @Test
    public void tagsOfOthersAndOwnTagSelection() {
        // Attendee 301 gets two rows and attendee 300 gets one, inserted before any page opens so
        // the details load reads them. The check below expects only one tag view for 301.
        for (Object[] row : new Object[][]{{301, 1, 1}, {301, 2, 0}, {300, 3, 0}}) {
            Database.getDB().getSQLiteDatabase().execSQL("INSERT INTO attendee_tag VALUES (?, ?, ?)", row);
        }
        View other = details(301);
        assertEquals(1, ((android.view.ViewGroup) other.findViewById(R.id.layout_tags_holder)).getChildCount());
        // On another attendee's page the add button stays hidden, so tags can only be viewed
        // there.
        assertEquals(View.GONE, other.findViewById(R.id.btn_add).getVisibility());
        other.findViewById(R.id.layout_tags).performClick();
        assertEquals(1, listed());
        assertEquals("/tags", ((AzimovFragmentImpl) current(mActivity)).getNav().getPath());

        // After login the page belongs to the signed-in attendee. With no tags chosen yet, add and
        // the description show and edit stays hidden.
        login();
        View own = details(AttendeeTestApp.ATTENDEE);
        assertEquals(View.VISIBLE, own.findViewById(R.id.btn_add).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.txt_description).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.btn_edit).getVisibility());
        own.findViewById(R.id.btn_add).performClick();
        // The three event tags plus one more row; the Done text clicked below is found inside this
        // list.
        assertEquals(3 + 1, listed());
        assertEquals("/tags_selection", ((AzimovFragmentImpl) current(mActivity)).getNav().getPath());

        // the event's three tags, none ticked: tick Cosplay and Gaming, then Done
        ListView list = (ListView) current(mActivity).getView();
        // A ListView creates no children until it is measured and laid out, so getChildAt would
        // return null without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        assertEquals(0, list.getCheckedItemCount());
        // Ticks rows 0 and 2, the first and third tags, passing each row's position as its id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        AttendeeTestApp.findText(list, mActivity.getString(R.string.done)).performClick();
        // Saving goes through the server and the page reloads, so this waits until the holder
        // shows exactly the two chosen tags.
        waitFor(() -> current(mActivity).getView() != null && current(mActivity).getView().findViewById(R.id.layout_tags_holder) != null
                && ((ViewGroup) current(mActivity).getView().findViewById(R.id.layout_tags_holder)).getChildCount() == 2);
        // The ids saved to the account match the ticked rows 0 and 2.
        assertEquals(Arrays.asList("1", "3"), AttendeeTestApp.account.tags);
        assertNotNull(AttendeeTestApp.findText(current(mActivity).getView(), "Gaming"));
        assertEquals(View.VISIBLE, current(mActivity).getView().findViewById(R.id.btn_edit).getVisibility());
    }
}
