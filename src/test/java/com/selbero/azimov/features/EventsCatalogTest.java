/*
 * Runs the event picker against a local EventServer with catalog endpoints installed. The first
 * fetch lists featured and regular events with formatted dates and fills the category cache. A
 * second server's response replaces only the regular events. With the server stopped, the cached
 * list is still shown, and picking an event switches the pid and restarts the loader activity. A
 * second test checks that JSON null store links do not drop an event. The event helper builds
 * catalog entries, and pick opens the picker and reads back its row strings.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.multievent.MultiEventPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eventserver.CatalogEndpoints;
import eventserver.EventServer;

/** Job 5: the drawer's event row fetches the catalog into the cache, lists the events and switches the pid. */
@RunWith(RobolectricTestRunner.class)
public class EventsCatalogTest {

    @Test
    public void catalogCachedListedWithDatesAndPickSwitchesPid() throws Exception {
        DualPanelActivity activity = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        String cid = Model.getCID(app);
        EventServer server = AppRun.server();
        try {
            // The first catalog has one featured event (second argument true) and two regular
            // ones, one with an unparseable start date; category 3 goes into the categories list.
            CatalogEndpoints catalog = CatalogEndpoints.install(server);
            catalog.addEvent(cid, true, event("ax18", "Show 2018", "2018-07-05 09:00:00", "2018-07-08 18:00:00", "Los Angeles"));
            catalog.addEvent(cid, false, event("ax17", "Show 2017", "2017-07-01 09:00:00", "2017-07-01 18:00:00", null));
            catalog.addEvent(cid, false, event("bad", "Bad date", "07/01/2016", null, null));
            catalog.addCategory(cid, 3, "Conventions");
            // The featured event comes first, then the regular ones. A row shows the title, a
            // newline, the start and end as "Month dd, yyyy" joined by " - ", then the city after
            // a comma. The event with a bad date shows only its title and is listed here before
            // the other regular event.
            assertEquals("[Show 2018\nJuly 05, 2018 - July 08, 2018, Los Angeles, Bad date, Show 2017\nJuly 01, 2017]",
                    pick(activity).toString());
            // The cache database is opened directly from its file to read what the app wrote; both
            // the database and the cursor close at the end of the block.
            try (SQLiteDatabase cache = SQLiteDatabase.openDatabase(app.getDatabasePath("cache.db").getPath(), null, 0);
                 Cursor c = cache.rawQuery("SELECT id, name FROM pid_category_cache", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("3 Conventions", c.getString(0) + " " + c.getString(1));
                // Categories that are not an array leave the cached ones cleared.
                MultiEventCatalogUtil.refreshCategoryListCache(app, "{\"categories\":{}}");
                assertEquals(0, cache.rawQuery("SELECT id FROM pid_category_cache", null).getCount());
            }
            // Stopping the first server and installing a catalog on a fresh one means the next
            // pick sees only the second catalog's regular events.
            server.stop();

            // A plain array (no featured) replaces only the regular events; the featured one stays.
            server = AppRun.server();
            catalog = CatalogEndpoints.install(server);
            catalog.addEvent(cid, false, event("ax19", "Show 2019", "2019-07-04 09:00:00", "2019-07-07 18:00:00", null));
            // Nested objects are kept; an inactive ("coming soon") event shows only with the preference.
            Map<String, Object> nested = event("ax20", "Show 2020", "2020-07-02 09:00:00", null, null);
            // The nested store_links.android.launch value and extra.api_token are expected in the
            // pid cache under store_link and auth_token for ax20.
            nested.put("store_links", Collections.singletonMap("android", Collections.singletonMap("launch", "animeexpo://ax20")));
            nested.put("extra", Collections.singletonMap("api_token", "tok"));
            catalog.addEvent(cid, false, nested);
            Map<String, Object> soon = event("ax21", "Show 2021", "2021-07-01 09:00:00", null, null);
            soon.put("active", 0);
            catalog.addEvent(cid, false, soon);
            assertEquals("[Show 2018\nJuly 05, 2018 - July 08, 2018, Los Angeles, Show 2019\nJuly 04, 2019 - July 07, 2019, "
                    + "Show 2020\nJuly 02, 2020]", pick(activity).toString());
            assertEquals("animeexpo://ax20", CachePidTable.getInstance(app).getStringFromPid("ax20", "store_link"));
            assertEquals("tok", CachePidTable.getInstance(app).getStringFromPid("ax20", "auth_token"));
            // Opening this path turns on the preference that lists inactive events; the finally
            // block turns it back off.
            AppRun.open(activity, "/testing_show_all_pids");
            assertTrue(pick(activity).contains("Show 2021\nJuly 01, 2021"));
        } finally {
            server.stop();
            // The reset sits in finally so a failed assertion does not leave inactive events
            // listed for later tests.
            Prefs.getInstance().setShowComingSoonPids(false);
        }

        // Offline the cached events are listed; a pick switches the pid and restarts from the launcher.
        assertEquals(3, pick(activity).size());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.idle();
        assertEquals("ax19", Model.getPid());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Loader.getLoaderClass().getName(), restart.getComponent().getClassName());
        // The restart intent targets the loader class with FLAG_ACTIVITY_CLEAR_TASK set, and the
        // current activity is finishing.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    /** An event whose store links, or their android entry, are JSON null is listed all the same. */
    @Test
    public void eventWithNullStoreLinksIsListed() throws Exception {
        // Clears any pid left by an earlier test before the activity starts.
        Model.clearCurrentPid();
        DualPanelActivity activity = AppRun.start();
        String cid = Model.getCID(RuntimeEnvironment.getApplication());
        EventServer server = AppRun.server();
        try {
            CatalogEndpoints catalog = CatalogEndpoints.install(server);
            Map<String, Object> noLinks = event("ax22", "Show 2022", "2022-07-01 09:00:00", null, null);
            // The null put here comes after the event helper removed nulls, so the key stays, as
            // the Javadoc's JSON null case needs.
            noLinks.put("store_links", null);
            catalog.addEvent(cid, false, noLinks);
            Map<String, Object> noAndroid = event("ax23", "Show 2023", "2023-07-01 09:00:00", null, null);
            noAndroid.put("store_links", Collections.singletonMap("android", null));
            catalog.addEvent(cid, false, noAndroid);
            assertTrue(pick(activity).containsAll(Arrays.asList("Show 2022\nJuly 01, 2022", "Show 2023\nJuly 01, 2023")));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a catalog entry with login_required 0 and active 1. A null end date or city is
     * removed, so that field is absent from the entry rather than null.
     */
    private static Map<String, Object> event(String id, String title, String start, String end, String city) {
        Map<String, Object> e = new HashMap<>();
        e.put("id", id);
        e.put("title", title);
        e.put("start_date", start);
        e.put("end_date", end);
        e.put("city", city);
        e.put("login_required", 0);
        e.put("active", 1);
        e.values().removeIf(v -> v == null);
        return e;
    }

    /** Opens the picker as the drawer's event row does and returns the listed rows. */
    private static List<String> pick(DualPanelActivity activity) throws Exception {
        // The dialog shown before the launch is remembered so the wait ends only when a new one
        // appears, since the picker can open after a background fetch.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new MultiEventPicker(activity).launchPicker();
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is read through toString, which is the text the assertions compare.
            out.add(rows.getItem(i).toString());
        }
        return out;
    }
}
