/*
 * Checks the app's Google Maps views: the mini-map in a details page's location tab, the
 * full-screen DetailMapFragment it opens, and the VenueMap_Fragment module reached from a
 * navigation tab. Tests that need a map call AppRun.mapsDevice before AppRun.start.
 * noPlayStoreShowsNoMap does not, and expects a text in place of a MapView. The map helpers get
 * each GoogleMap through getMapAsync, and waitFor polls for markers because pins are placed after
 * the map is ready. Taps on the map and on info windows go through performMapClick and
 * performInfoWindowClick, and the next screen is read from content_frame after pending fragment
 * transactions run. The zoom_level change is undone in finally; the zoom prefs are left for
 * Prefs.clear at the next AppRun.start.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailMapFragment;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Map_F;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.fragments.VenueMap_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the venue mini-map of a details page, the full-screen venue map and the venue map module. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * The lambda can only write into an effectively final holder, hence the one-element array.
     * idle runs the posted callback, so null means the map was not ready after one pass.
     */
    private static GoogleMap map(MapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        AppRun.idle();
        return map[0];
    }

    /**
     * The same as above, for a SupportMapFragment.
     */
    private static GoogleMap map(SupportMapFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        AppRun.idle();
        return map[0];
    }

    @Test
    public void miniMapPinsTheVenueAndOpensTheFullMap() throws Exception {
        AppRun.mapsDevice();
        DualPanelActivity a = AppRun.start();
        Fragment details = DetailsPageTest.openDetails(a, new Nav(new Event(100)));
        ((ViewPager) details.getView().findViewById(R.id.detail_pager_sections)).setCurrentItem(1);
        final MapView mapView = details.getView().findViewById(R.id.map_view);
        assertNotNull("map shown", mapView);
        final GoogleMap mini = map(mapView);
        // One pin, for the event's venue.
        AppRun.waitFor(() -> mini.getMarkers().size() == 1);
        assertEquals("Main Events Stage", mini.getMarkers().get(0).getTitle());
        // The section's option android_map_zoom_level (17) wins over the venue's zoom (18).
        assertEquals(17f, mini.getCameraPosition().zoom, 0f);
        assertTrue(DetailsPageTest.texts(details.getView(), new ArrayList<>()).contains("Main Events Stage"));

        // Any tap on the mini-map opens the full map; the tapped point is not checked.
        mini.performMapClick(new LatLng(0, 0));
        AppRun.idle();
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment full = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(full instanceof DetailMapFragment);
        final GoogleMap big = map((SupportMapFragment) full);
        AppRun.waitFor(() -> big.getMarkers().size() == 1);
        // The full map centres on the venue's coordinates and uses the venue's zoom, 18, not the
        // section's 17.
        assertEquals(34.0412, big.getCameraPosition().target.latitude, 1e-6);
        assertEquals(18f, big.getCameraPosition().zoom, 0f);

        Marker pin = big.getMarkers().get(0);
        pin.showInfoWindow();
        // Clicking the pin's info window opens the page of venue 2.
        big.performInfoWindowClick(pin);
        AppRun.idle();
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment venue = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(venue instanceof DetailsView_Fragment);
        assertEquals(2, ((DetailsView_Fragment) venue).getNav().getIntSerial());
    }

    @Test
    public void fullMapKeepsTheVenuesCoordinatesAndZoom() throws Exception {
        AppRun.mapsDevice();
        DualPanelActivity a = AppRun.start();
        // A fractional zoom shows that the full map keeps the venue's value as it is: 17.5 stays
        // 17.5. The finally block sets 18 again.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE venue SET zoom_level = 17.5 WHERE serial = 2");
        try {
            Fragment details = DetailsPageTest.openDetails(a, new Nav(new Event(100)));
            ((ViewPager) details.getView().findViewById(R.id.detail_pager_sections)).setCurrentItem(1);
            map((MapView) details.getView().findViewById(R.id.map_view)).performMapClick(new LatLng(0, 0));
            AppRun.idle();
            a.getSupportFragmentManager().executePendingTransactions();
            final GoogleMap big = map((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            AppRun.waitFor(() -> big.getMarkers().size() == 1);
            // The pin and the camera centre share the venue's longitude exactly.
            assertEquals(-118.2702, big.getMarkers().get(0).getPosition().longitude, 0);
            assertEquals(-118.2702, big.getCameraPosition().target.longitude, 0);
            assertEquals(17.5f, big.getCameraPosition().zoom, 0f);
        } finally {
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE venue SET zoom_level = 18 WHERE serial = 2");
        }
    }

    @Test
    public void noPlayStoreShowsNoMap() throws Exception {
        DualPanelActivity a = AppRun.start();
        Fragment details = DetailsPageTest.openDetails(a, new Nav(new Event(100)));
        // Without mapsDevice there is no MapView, and the section shows "No map" instead.
        assertEquals(null, details.getView().findViewById(R.id.map_view));
        assertTrue(DetailsPageTest.texts(details.getView(), new ArrayList<>()).contains("No map"));
    }

    /**
     * Takes the Nav of the navigation tab titled "Venue Map". If several match, the last one wins.
     * If none does, the assertion fails.
     */
    private static VenueMap_Fragment openVenueMap(DualPanelActivity a) throws Exception {
        Nav nav = null;
        for (NavigationItem item : NavigationTabs.getInstance(a).getTabs()) {
            if ("Venue Map".equals(item.getTitle())) {
                nav = item.getNav();
            }
        }
        assertNotNull("drawer row", nav);
        Fragment f = AppRun.open(a, nav);
        assertTrue(f instanceof VenueMap_Fragment);
        return (VenueMap_Fragment) f;
    }

    @Test
    public void venueMapModulePinsVenuesWithInfoWindows() throws Exception {
        AppRun.mapsDevice();
        DualPanelActivity a = AppRun.start();
        VenueMap_Fragment f = openVenueMap(a);
        final SupportMapFragment child = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapfragment_layout);
        final GoogleMap map = map(child);
        // Eight venues get pins.
        AppRun.waitFor(() -> map.getMarkers().size() == 8);
        Marker stage = null;
        for (Marker m : map.getMarkers()) {
            if ("Main Events Stage".equals(m.getTitle())) {
                stage = m;
            }
        }
        stage.showInfoWindow();
        View window = map.getInfoWindowView();
        assertEquals("Main Events Stage", ((TextView) window.findViewById(R.id.marker_info_window_title)).getText());
        // The subtitle counts the venue's events: two gives "2 events".
        assertEquals("2 events", ((TextView) window.findViewById(R.id.marker_info_window_subtitle)).getText());

        map.performInfoWindowClick(stage);
        AppRun.idle();
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment venue = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(2, ((DetailsView_Fragment) venue).getNav().getIntSerial());

        // Back on the map, its pins are placed again.
        a.onBackPressed();
        AppRun.idle();
        final GoogleMap again = map(child);
        // Back on the map, the same child fragment's map gets its eight pins again.
        AppRun.waitFor(() -> again.getMarkers().size() == 8);
    }

    @Test
    public void drawerScreenOpensFromAVenuePageReachedFromTheVenueMap() throws Exception {
        AppRun.mapsDevice();
        DualPanelActivity a = AppRun.start();
        VenueMap_Fragment f = openVenueMap(a);
        final GoogleMap map = map((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapfragment_layout));
        AppRun.waitFor(() -> map.getMarkers().size() == 8);
        // The first pin, whichever venue it marks, is enough to reach a venue page.
        Marker pin = map.getMarkers().get(0);
        pin.showInfoWindow();
        map.performInfoWindowClick(pin);
        AppRun.idle();
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetailsView_Fragment);

        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.navigation_items_layout);
        // Clicks each drawer row whose title reads "Schedule". contentEquals compares against the
        // CharSequence without making a String.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.menudrawer_title);
            if (title != null && "Schedule".contentEquals(title.getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        AppRun.idle();
        // The schedule replaces the venue page in content_frame.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Schedule_Pager_Fragment);
    }

    @Test
    public void recreatedVenueMapKeepsOneMapWithItsPins() throws Exception {
        AppRun.mapsDevice();
        openVenueMap(AppRun.start());
        // recreate rebuilds the activity the way a rotation does. The module is read back from
        // content_frame of the new one.
        final VenueMap_Fragment f = (VenueMap_Fragment) AppRun.recreate().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        AppRun.idle();
        // After recreation there is exactly one child fragment, so the restore did not add a
        // second map.
        assertEquals(1, f.getChildFragmentManager().getFragments().size());
        final GoogleMap map = map((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapfragment_layout));
        AppRun.waitFor(() -> map.getMarkers().size() == 8);
    }

    @Test
    public void venueMapZoomStaysWithinTheRegionLimits() throws Exception {
        AppRun.mapsDevice();
        DualPanelActivity a = AppRun.start();
        // The minimum and maximum zoom for region 0 use pref keys with 0 appended.
        Prefs.getInstance().put(Map_F.PREF_SAVED_ZOOM_MIN + 0, 12f);
        Prefs.getInstance().put(Map_F.PREF_SAVED_ZOOM_MAX + 0, 18f);
        VenueMap_Fragment f = openVenueMap(a);
        final GoogleMap map = map((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapfragment_layout));
        // A move to zoom 20 is held at the maximum of 18, and the centre stays at latitude 10.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 20f));
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        assertEquals(10, map.getCameraPosition().target.latitude, 1e-6);
        // Below the minimum the map returns to the event's default centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5f));
        // Zoom 5 rises to 12, and the centre moves to latitude 34.0403.
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertEquals(34.0403, map.getCameraPosition().target.latitude, 1e-6);
    }
}
