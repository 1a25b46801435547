/*
 * Checks that each legacy classname value in the navigation table maps to its screen class. Inside
 * a transaction the table's rows are replaced with one row per legacy name plus one naming no
 * screen. NavigationTabs is rebuilt from them, and the tabs are copied out before the transaction
 * ends. Each tab's Nav is then posted and the looper idled, and that screen is expected in the
 * content frame with its row's title in the action bar. tearDown clears the tabs so later tests
 * rebuild them from the table as packaged.
 */
package com.selbero.azimov;

import static com.selbero.azimov.StartedApp.idle;
import static com.selbero.azimov.StartedApp.shown;
import static org.junit.Assert.assertEquals;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy screen names of the navigation table: each resolves to its screen, which shows its
 * Nav's title.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTabsTest {

    @After
    public void tearDown() {
        NavigationTabs.clearInstance();
        StartedApp.finish();
    }

    @Test
    public void legacyScreenNamesResolveToScreensShowingTheirTitle() throws Exception {
        // classname column -> the screen it names; a name without "_Fragment" gets it appended.
        Map<String, String> legacy = new LinkedHashMap<>();
        String f = "com.selbero.azimov.fragments.";
        legacy.put("Events_ListToday_Activity_Fragment", f + "Schedule_Pager_Fragment");
        legacy.put("Discover_Activity_Fragment", f + "Discover_Fragment");
        legacy.put("MyProfile_Activity_Fragment", f + "MyProfile_Fragment");
        legacy.put("ActionLinks_Activity_Fragment", f + "ActionLinks_Fragment");
        legacy.put("WebView_Activity", f + "WebView_Fragment");
        legacy.put("InstagramGallery_Activity_Fragment", "com.selbero.instagram.view.InstagramGallery_Fragment");
        legacy.put("Game_Activity", "com.selbero.azimov.game.Game_Fragment");
        legacy.put("IndexList_Activity_Fragment", f + "IndexList_Fragment");
        legacy.put("EventCategoryList_Activity_Fragment", f + "EventCategoryList_Fragment");
        legacy.put("IndexCategoryList_Activity_Fragment", f + "IndexCategoryList_Fragment");
        // Two legacy names share one screen: this one and IndexCategoryList_Activity_Fragment both
        // resolve to IndexCategoryList_Fragment.
        legacy.put("EventTypeCategoryList_Activity_Fragment", f + "IndexCategoryList_Fragment");
        legacy.put("VenueCategoryList_Activity_Fragment", f + "VenueCategoryList_Fragment");
        legacy.put("FeedbackList_Activity_Fragment", f + "FeedbackViewPager_Fragment");
        legacy.put("InstagramPreview_Activity", "com.selbero.instagram.view.InstagramPreview_Fragment");
        legacy.put("QuizzesList_Activity_Fragment", f + "QuizzesList_Fragment");
        legacy.put("Notes_Activity_Fragment", f + "Notes_Fragment");
        legacy.put("QuizDetails_Activity_Fragment", f + "QuizDetails_Fragment");

        DualPanelActivity activity = StartedApp.start();
        SqliteDB db = Database.getDB();
        List<NavigationItem> tabs = new ArrayList<>();
        // The rows live only in this transaction: the event database stays as packaged.
        db.beginTransaction();
        try {
            // Emptying the table first means the tabs come only from the rows inserted here.
            db.execSQL("DELETE FROM navigation");
            // serial and sort_order both start at 100 and rise in the LinkedHashMap's insertion
            // order, so tabs.get(i) lines up with the i-th entry. The first name gets 100, the
            // second 101, and so on.
            int serial = 100;
            for (String name : legacy.keySet()) {
                db.getSQLiteDatabase().execSQL("INSERT INTO navigation (serial, title, classname, device, sort_order,"
                        + " navigation_section_ref) VALUES (?, ?, ?, 'all', ?, 1)",
                        new Object[]{serial, "Title " + name, name, serial});
                serial++;
            }
            // Serial 999 with classname Nowhere names no screen and must be dropped from the tabs.
            db.getSQLiteDatabase().execSQL("INSERT INTO navigation (serial, title, classname, device, sort_order,"
                    + " navigation_section_ref) VALUES (?, ?, ?, 'all', ?, 1)", new Object[]{999, "Gone", "Nowhere", 999});
            // resetInstance makes getInstance build the tabs again from the changed table while
            // the transaction is still open.
            NavigationTabs.resetInstance();
            tabs.addAll(NavigationTabs.getInstance(activity).getTabs());
        } finally {
            db.endTransaction();
        }

        // The row naming no screen is left out.
        assertEquals(legacy.size(), tabs.size());
        int i = 0;
        for (Map.Entry<String, String> e : legacy.entrySet()) {
            NavigationItem tab = tabs.get(i++);
            // The legacy name is the assertion message, so a failure names the value that resolved
            // wrongly.
            assertEquals(e.getKey(), e.getValue(), tab.getTabClass().getName());
            ReplaceInfoUtil.post(tab.getNav());
            idle();
            assertEquals(e.getKey(), e.getValue(), shown(activity).getClass().getName());
            assertEquals("Title " + e.getKey(), activity.getSupportActionBar().getTitle().toString());
        }
    }
}
