/*
 * UI tests for the My Profile screen, run through the AttendeeTestApp helpers against an
 * in-process event server. setUp writes a message table into a SQLite file in the cache directory
 * before starting the activity. The table holds two messages from attendee 301, one of them
 * unread. Each test logs in, waits until AttendeeApi reports the attendee database present, opens
 * My Profile from the drawer, then lays out and clicks views. The checks cover badge activation
 * through a dialog, the unread count before and after a conversation is opened, and the database
 * still counting as present after a restart.
 */
package com.selbero.azimov.fragments;

import static com.selbero.azimov.AttendeeTestApp.account;
import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.findText;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
import static com.selbero.azimov.AttendeeTestApp.openDrawerItem;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; tearDown stops it after finishing the app.
        mServer = AttendeeTestApp.server();
        // messages of the served attendee database: attendee 301 sent two, one not read yet
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "attendees-served.sqlite"), null);
        // is_read is 1 or 0. One of the two rows is unread, so the tile badge and the inbox row
        // both expect "1".
        sql.execSQL("CREATE TABLE message (serial INTEGER PRIMARY KEY, attendee_ref INTEGER, text TEXT, timestamp TEXT, is_read INTEGER)");
        sql.execSQL("INSERT INTO message VALUES (1, 301, 'Hello', '2026-07-01 10:00:00', 1), (2, 301, 'See you', '2026-07-01 11:00:00', 0)");
        sql.close();
        mActivity = start();
    }

    @After
    public void tearDown() {
        AttendeeTestApp.finish();
        mServer.stop();
    }

    /**
     * A ListView creates its row views only during layout, so without this measure-and-layout pass
     * getChildCount would be zero. The width is exactly 1080 px and the height at most 4000 px;
     * layout then uses the measured height.
     */
    private View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return root;
    }

    /**
     * First checks that the profile button shows the activate-badge label. The cast chain expects
     * the dialog's custom frame to hold the code field as its first child; the positive button
     * submits the code typed there.
     */
    private void activateBadge(View root, String code) {
        TextView button = (TextView) root.findViewById(R.id.my_profile_btn);
        assertEquals(mActivity.getString(R.string.attendee_my_profile_activate_badge), button.getText().toString());
        button.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Logged in with a badge to activate: header, messages tile and roles; activation links the own details. */
    @Test
    public void myProfileTilesRolesBadgeAndOwnDetails() {
        // The server account starts with the badge not activated and code "B-42", and the same
        // code is typed later, so activation succeeds.
        account.badgeActivated = false;
        account.badgeCode = "B-42";
        login();
        waitFor(() -> AttendeeApi.getInstance().isDBPresent());
        View root = openDrawerItem(mActivity, "My Profile").getView();
        layout(root);
        assertEquals("Ann Lee", ((TextView) root.findViewById(R.id.title)).getText().toString());
        // The account's roles are shown as text, including "direct_message".
        assertNotNull("roles", findText(root, "direct_message"));
        TextView tile = findText(root, mActivity.getString(R.string.direct_messages));
        View tileRow = (View) tile.getParent();
        // The tile's badge sits in the same row as the tile label, and its "1" is the one unread
        // row from setUp.
        assertEquals("1", ((TextView) tileRow.findViewById(R.id.my_profile_tile_badge)).getText().toString());

        activateBadge(root, "B-42");
        // Activation counts as done only when both hold: the current attendee id is the test
        // attendee, and the activate button is gone.
        waitFor(() -> AttendeeApi.getInstance().getCurrentAttendeeId() == AttendeeTestApp.ATTENDEE
                && root.findViewById(R.id.my_profile_btn).getVisibility() == View.GONE);
        assertEquals(SEMANTICS.myProfileViewWebprofile(), ((TextView) root.findViewById(R.id.subtitle)).getText().toString());
        // With the own details linked, the header opens the details page of that same attendee
        // serial.
        root.findViewById(R.id.my_profile_header).performClick();
        idle();
        DetailsView_Fragment details = (DetailsView_Fragment) current(mActivity);
        assertEquals(AttendeeTestApp.ATTENDEE, details.getNav().getIntSerial());
    }

    /** The messages tile opens the inbox: one row per sender with its latest message and unread count; a row opens the conversation, which reads them. */
    @Test
    public void inboxRowsOpenConversation() {
        login();
        waitFor(() -> AttendeeApi.getInstance().isDBPresent());
        View root = layout(openDrawerItem(mActivity, "My Profile").getView());
        ((View) findText(root, mActivity.getString(R.string.direct_messages)).getParent()).performClick();
        idle();
        android.widget.ListView list = (android.widget.ListView) layout(current(mActivity).getView());
        // One row per sender: both messages come from 301, so there is a single row showing the
        // later text and one unread.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Sam Example", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("See you", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        row.performClick();
        idle();
        DirectMessageConversation_Fragment conversation = (DirectMessageConversation_Fragment) current(mActivity);
        // The conversation's navigation uri carries the sender id as a query parameter.
        assertEquals("301", conversation.getNav().toUri().getQueryParameter(DirectMessageConversation_Fragment.ARG_ATTENDEE_ID));
        assertEquals("Sam Example", conversation.getTitle().toString());
        list = (android.widget.ListView) layout(conversation.getView());
        // Oldest first, with the sender's name on the rows.
        assertEquals(2, list.getChildCount());
        assertEquals("Hello", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        assertEquals("See you", ((TextView) list.getChildAt(1).findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Sam Example", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // My Profile and its inbox again: nothing unread
        root = layout(openDrawerItem(mActivity, "My Profile").getView());
        // After the conversation has been opened, the badge reads "0": viewing it marked the
        // unread message read.
        View tile = (View) findText(root, mActivity.getString(R.string.direct_messages)).getParent();
        assertEquals("0", ((TextView) tile.findViewById(R.id.my_profile_tile_badge)).getText().toString());
        tile.performClick();
        idle();
        list = (android.widget.ListView) layout(current(mActivity).getView());
        // A count of zero hides the unread view instead of showing "0".
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.unread_count).getVisibility());
    }

    /** Restarted while logged in: the attendee database counts as attached, My Profile keeps its messages tile. */
    @Test
    public void restartLoggedInKeepsTheAttendeeDatabase() {
        login();
        waitFor(() -> AttendeeApi.getInstance().isDBPresent());
        // A second start() without logging in again: the attendee database must still count as
        // present and the tile must still be there.
        mActivity = start();
        assertTrue(AttendeeApi.getInstance().isDBPresent());
        assertNotNull(findText(openDrawerItem(mActivity, "My Profile").getView(), mActivity.getString(R.string.direct_messages)));
    }
}
