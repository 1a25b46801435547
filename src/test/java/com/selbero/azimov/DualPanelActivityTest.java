/*
 * Tests the main screen DualPanelActivity as started through StartedApp. It covers the drawer rows
 * built from the event database and the screen each Nav opens in the content frame. It also covers
 * stacked slave screens with their right drawer, back handling, the action bar title while drawers
 * open, the home button, results forwarded through ActivityUtil, Navs consumed by Prefs and the
 * debug rows. row finds a drawer row by its title, and StartedApp.settle runs wherever a drawer
 * slide must end before a check. Every test ends with StartedApp.finish, and tests that change
 * Prefs restore them in finally.
 */
package com.selbero.azimov;

import static com.selbero.azimov.StartedApp.idle;
import static com.selbero.azimov.StartedApp.shown;
import static com.selbero.azimov.StartedApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.core.fragment.BeaconDebug_Fragment;
import com.pritelor.core.fragment.Debug_Fragment;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.ActivityUtil;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * Job 3: the main screen, its drawer built from the event database and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DualPanelActivityTest {

    /**
     * Nav path of the test slave screen: a slash followed by the class's binary name,
     * StartedApp$SlaveScreen, which Nav resolves to that class.
     */
    private static final String SLAVE = "/" + StartedApp.SlaveScreen.class.getName();

    @After
    public void tearDown() {
        StartedApp.finish();
    }

    /**
     * Looks only at the direct children of the navigation items layout and matches each child's
     * menudrawer_title text exactly. Children without that view are skipped. A missing title fails
     * the test with an AssertionError instead of returning null.
     */
    private static View row(DualPanelActivity activity, String title) {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.navigation_items_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = (TextView) items.getChildAt(i).findViewById(R.id.menudrawer_title);
            if (text != null && title.contentEquals(text.getText())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private static String title(DualPanelActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void drawerFromTheDatabaseOpensScreensWithTheirNavigationArguments() throws Exception {
        DualPanelActivity activity = StartedApp.start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // Sections in order with their headers; the iOS-only row and the debug items are left out.
        assertEquals(Arrays.asList("Settings"), texts(activity.findViewById(R.id.pinned_section)));
        assertEquals(Arrays.asList("Event", "Schedule", "Discover", "Information", "Ask the Expo Bot",
                "Artist Alley Audio Tour", "Venue Map", "You", "My Profile", "My Favorites"), texts(activity.findViewById(R.id.navigation_items_layout)));

        // The default selection is shown first and highlighted.
        Fragment first = shown(activity);
        assertTrue(first instanceof Schedule_Pager_Fragment);
        // The first screen is placed as master, as recorded in its side argument.
        assertEquals("master", first.getArguments().getString("side"));
        assertEquals("Schedule", title(activity));
        assertTrue(row(activity, "Schedule").isSelected());

        // A drawer row opens its screen and closes the drawer.
        drawer.openDrawer(Gravity.LEFT, false);
        row(activity, "Discover").performClick();
        // settle runs the loop and draws frames, so the drawer's closing slide reaches its end
        // before isDrawerOpen is read.
        StartedApp.settle(activity);
        Fragment discover = shown(activity);
        assertTrue(discover instanceof Discover_Fragment);
        // The navigation argument holds the Nav as a Uri. Rebuilding it gives back the title and
        // menu id carried by the Discover row.
        Nav nav = new Nav((Uri) discover.getArguments().getParcelable("navigation"));
        assertEquals("Discover", nav.getTitle());
        assertEquals(2, nav.getMenuId());
        assertEquals("master", discover.getArguments().getString("side"));
        assertEquals("Discover", title(activity));
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void slaveScreensStackAndBackClosesTheDrawerThenAsksTheScreenThenUnwinds() throws Exception {
        DualPanelActivity activity = StartedApp.start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ReplaceInfoUtil.post(new Nav(SLAVE + "?title=Details"));
        idle();
        StartedApp.SlaveScreen slave = (StartedApp.SlaveScreen) shown(activity);
        // A slave screen is marked slave and shown in the content frame; getFragmentBySide(right)
        // returns that same instance.
        assertEquals("slave", slave.getArguments().getString("side"));
        assertSame(slave, activity.getFragmentBySide(com.selbero.azimov.enums.Side.right));
        assertEquals("Details", title(activity));
        // Its right drawer is put in place and may be opened.
        assertSame(slave.rightDrawer, activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));

        // Back with the left drawer open only closes it: the slave stays shown and its observer
        // never sees back.
        drawer.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        StartedApp.settle(activity);
        assertSame(slave, shown(activity));
        assertFalse(slave.events.contains("back"));

        // With consumeBack true the observer's onBackPress returns true, so the activity stops
        // there and keeps the slave.
        slave.consumeBack = true;
        activity.onBackPressed();
        idle();
        assertSame(slave, shown(activity));
        assertTrue(slave.events.contains("back"));

        // Once the screen declines, back pops the slave and returns to the Schedule screen beneath
        // it. Its title comes back and the right drawer is locked closed again.
        slave.consumeBack = false;
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof Schedule_Pager_Fragment);
        assertEquals("Schedule", title(activity));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
    }

    /**
     * Tests the DISPLAY_SHOW_TITLE bit of the action bar's display options.
     */
    private static boolean titleShown(DualPanelActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
    }

    @Test
    public void theActionBarFollowsTheLeftMenuNotTheRightDrawer() throws Exception {
        DualPanelActivity activity = StartedApp.start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ReplaceInfoUtil.post(new Nav(SLAVE + "?title=Details"));
        StartedApp.settle(activity);
        // With only the right drawer open, the title stays shown.
        drawer.openDrawer(Gravity.RIGHT, false);
        StartedApp.settle(activity);
        assertTrue(titleShown(activity));

        // The left menu closes the right drawer and keeps its open look.
        drawer.openDrawer(Gravity.LEFT, false);
        StartedApp.settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The left menu hides the title even though the right drawer was open just before.
        assertFalse(titleShown(activity));
    }

    @Test
    public void homeButtonOpensTheDrawerAndActivityResultsReachTheirListener() throws Exception {
        DualPanelActivity activity = StartedApp.start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A menu item with the id android.R.id.home is the action bar's home button. The activity
        // reports it handled and opens the left drawer.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        StartedApp.settle(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        final int[] got = new int[1];
        Intent request = new Intent(Intent.ACTION_PICK);
        // 4711 is only a request code. receiveResult matches the result to this request intent,
        // and ActivityUtil passes it to the listener given here.
        ActivityUtil.startActivityForResult(activity, request, 4711, new Listener(got));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, got[0]);
    }

    /**
     * Copies the result code into the caller's one-element array, so the test can read it once the
     * result arrives.
     */
    private static class Listener implements ActivityUtil.IActivityResultListener {
        private final int[] mGot;

        Listener(int[] got) {
            mGot = got;
        }

        @Override
        public void onActivityResult(Activity hostActivity, int requestCode, int resultCode, Intent data) {
            mGot[0] = resultCode;
        }
    }

    @Test
    public void aNavHandledByThePrefsShowsNoScreen() throws Exception {
        DualPanelActivity activity = StartedApp.start();
        Fragment before = shown(activity);
        try {
            // Prefs acts on this Nav instead of a screen: its flag turns on and the content frame
            // keeps the previous fragment.
            ReplaceInfoUtil.post(new Nav("/testing_show_all_pids"));
            idle();
            assertTrue(Prefs.getInstance().getShowComingSoonPids());
            assertSame(before, shown(activity));
        } finally {
            // Resetting in finally keeps the flag from leaking into later tests through the shared
            // Prefs.
            Prefs.getInstance().setShowComingSoonPids(false);
        }
    }

    @Test
    public void debugModeAddsTheDiagnosticsItems() throws Exception {
        // Debug mode is switched on before start, so the drawer is built with the diagnostics
        // rows.
        Prefs.getInstance().setDebugMode(true);
        try {
            DualPanelActivity activity = StartedApp.start();
            List<String> items = texts(activity.findViewById(R.id.navigation_items_layout));
            // The two debug rows come last, after My Favorites, and the beacon row's text begins
            // with Beacon and a space.
            assertEquals("My Favorites", items.get(items.size() - 3));
            assertEquals("Diagnostics", items.get(items.size() - 2));
            assertTrue(items.get(items.size() - 1).startsWith("Beacon "));

            row(activity, "Diagnostics").performClick();
            idle();
            assertTrue(shown(activity) instanceof Debug_Fragment);

            // The beacon row opens the beacon manager's state.
            row(activity, items.get(items.size() - 1)).performClick();
            idle();
            assertTrue(shown(activity) instanceof BeaconDebug_Fragment);
            // Only the feature line is read from the beacon manager. The other three lines are
            // expected as user disabled, Bluetooth off and location permission denied.
            assertEquals("Feature enabled: " + Product.getInstance().getBeaconManager().isFeatureEnabled()
                    + "\nUser enabled: false\nBluetooth: off\nLocation permission: denied",
                    ((TextView) shown(activity).getView()).getText().toString());
        } finally {
            Prefs.getInstance().setDebugMode(false);
            // clearInstance drops the tabs built with the debug rows, so later tests build the
            // drawer afresh.
            NavigationTabs.clearInstance();
        }
    }
}
