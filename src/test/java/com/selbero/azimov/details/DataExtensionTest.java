/*
 * Checks the rows that DataExtensionAdapter builds for an event, both inside whole details pages
 * and as single rows made from a one-row MatrixCursor. The page tests start the app with
 * AppRun.start, open a page through DetailsPageTest.openDetails, find a row by its shown text with
 * AppRun.row, click it, and read the started activity or service from the Robolectric shadows. The
 * direct tests give the adapter a style, value, title, link and options, then read the title view
 * of row 0. The test that edits data_extension writes the old link back in a finally block, so
 * later tests in the same JVM see the row as before.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Job 2: data-extension rows of an event page, one section per style (value, title, subtitle, link columns). */
@RunWith(RobolectricTestRunner.class)
public class DataExtensionTest {

    /**
     * Makes a one-row cursor with the named columns _id to ref. Subtitle and picture stay null,
     * tbl is "e", and ref is 100, the same serial as the Event(100) passed last. The title and
     * options may be null, as titleFallsBackToOptionThenValue passes them.
     */
    private static DataExtensionAdapter adapter(DualPanelActivity a, DetailsDisplay.EStyle style, String value,
                                                String title, String link, JSONObject options) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "value", "title", "subtitle", "link", "picture", "tbl", "ref"});
        c.addRow(new Object[]{0, value, title, null, link, null, "e", 100});
        return new DataExtensionAdapter(a, c, "Contact", style, false, "/details", "contact", options, new Event(100));
    }

    /**
     * Inflates row 0 with no view to recycle, under a fresh FrameLayout, so the row belongs to no
     * page.
     */
    private static View row(DualPanelActivity a, DataExtensionAdapter adapter) {
        return adapter.getView(0, null, new FrameLayout(a));
    }

    @Test
    public void eventPageListsItsRowsAndEmailAndPhoneRowsStartTheirApps() throws Exception {
        DualPanelActivity a = AppRun.start();
        View page = DetailsPageTest.openDetails(a, new Nav(new Event(101))).getView();
        // texts keeps only shown TextViews, so this finds the description on the tab that is on
        // screen.
        assertTrue(DetailsPageTest.texts(page, new ArrayList<>()).toString().contains("Meet the voices behind"));
        assertNotNull(AppRun.row(page, "Panel page"));
        // No title in the row: the semantic of the style, clicked with the value as link.
        AppRun.row(page, "Send an e-mail").performClick();
        AppRun.idle();
        // getNextStartedActivity takes the intent off the queue, so the phone click below is read
        // on its own.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:panels@example.com", intent.getDataString());

        AppRun.row(page, "Call the panel desk").performClick();
        AppRun.idle();
        intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        // The phone link is checked by scheme and number: "tel" and "+15550100".
        assertEquals("tel", intent.getData().getScheme());
        assertEquals("+15550100", intent.getData().getSchemeSpecificPart());

        // An event without rows gets none of these sections.
        View other = DetailsPageTest.openDetails(a, new Nav(new Event(100))).getView();
        // Event 100 opens in the same activity. row finds no shown TextView with this text and
        // returns null.
        assertNull(AppRun.row(other, "Send an e-mail"));
    }

    @Test
    public void titleFallsBackToOptionThenValue() throws Exception {
        DualPanelActivity a = AppRun.start();
        View byOption = row(a, adapter(a, DetailsDisplay.EStyle.DEEP_LINK, "x://a", null, "x://a",
                new JSONObject("{\"title_txt\":\"Open the app\"}")));
        assertEquals("Open the app", ((TextView) byOption.findViewById(R.id.title)).getText());
        View byValue = row(a, adapter(a, DetailsDisplay.EStyle.DEEP_LINK, "x://b", null, "x://b", null));
        assertEquals("x://b", ((TextView) byValue.findViewById(R.id.title)).getText());
    }

    @Test
    public void editingPageUsesTheFormRows() throws Exception {
        DualPanelActivity a = AppRun.start();
        // Adds "&editing=1" to the event's Nav string, which opens the editing form of the same
        // page.
        Nav nav = new Nav(new Nav(new Event(101)).toString() + "&editing=1");
        View page = DetailsPageTest.openDetails(a, nav).getView();
        // The value to edit in place of the semantic title.
        View mail = AppRun.row(page, "panels@example.com");
        // In editing mode the row's title and the page description are both EditText fields.
        assertTrue(mail.findViewById(R.id.title) instanceof EditText);
        assertTrue(page.findViewById(R.id.descriptionText) instanceof EditText);
    }

    @Test
    public void tourStopRowWithoutLinkPlaysNothing() throws Exception {
        DualPanelActivity a = AppRun.start();
        // Clears the link of data_extension row 160 for the venue 11 page. The finally block
        // writes the URL back.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET link = NULL WHERE serial = 160");
        try {
            View page = DetailsPageTest.openDetails(a, new Nav(new Venue(11))).getView();
            // The action button only comes up after the sections load, so the test polls for it.
            AppRun.waitFor(() -> page.findViewById(R.id.btn_action) != null);
            page.findViewById(R.id.btn_action).performClick();
            // With no link, the click starts no service.
            assertNull(shadowOf(a.getApplication()).getNextStartedService());
        } finally {
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE data_extension SET link = ? WHERE serial = 160",
                    new Object[]{"http://127.0.0.1:8089/files/tour/stop1.wav"});
        }
    }
}
