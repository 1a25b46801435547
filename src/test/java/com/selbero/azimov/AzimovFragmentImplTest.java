/*
 * Drives one test screen through the behaviour shared by all screens. The app is started through
 * StartedApp and a Nav naming StartedApp.Screen is posted. The test then checks the action bar
 * title, the screen's text, its lifecycle observer, its options menu, bus delivery and analytics
 * forwarding. Finally another screen replaces it. tearDown calls StartedApp.finish, so the
 * activities made here are paused and destroyed before the next test.
 */
package com.selbero.azimov;

import static com.selbero.azimov.StartedApp.idle;
import static com.selbero.azimov.StartedApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.core.model.Product;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 4: the screens' shared behaviour (title from the Nav, options menu, lifecycle observers, bus,
 * analytics).
 */
@RunWith(RobolectricTestRunner.class)
public class AzimovFragmentImplTest {

    @After
    public void tearDown() {
        StartedApp.finish();
    }

    @Test
    public void screenGetsItsTitleMenuLifecycleBusAndAnalytics() throws Exception {
        final List<AnalyticEvent> sent = new ArrayList<>();
        // The recording service is registered before the app is started, so every event sent
        // later, including the one checked at the end, lands in sent in arrival order.
        Product.getInstance().getAnalyticsManager().register(new AnalyticsManager.AnalyticsService() {
            public void onAnalyticEvent(AnalyticEvent event) { sent.add(event); }
            public void setUserIdEnabled(boolean enabled) { }
            public void reset() { }
        });
        DualPanelActivity activity = StartedApp.start();

        // The query parameter title=Hello becomes the screen's title, shown both by the action bar
        // and by the TextView built in Screen.onCreateView.
        ReplaceInfoUtil.post(new Nav("/" + StartedApp.Screen.class.getName() + "?title=Hello"));
        idle();
        StartedApp.Screen screen = (StartedApp.Screen) shown(activity);
        assertEquals("Hello", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Hello", ((TextView) screen.getView()).getText().toString());
        // create and restore are recorded although the observer is only added inside
        // Screen.onCreate, after super.onCreate has already run.
        assertEquals(Arrays.asList("create", "restore", "start", "resume"), screen.events);

        activity.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(1, menu.size());
        assertEquals("screen item", menu.getItem(0).getTitle().toString());

        BusProvider.post(new StartedApp.Ping());
        // No idle is needed: Screen.onPing appends bus before post returns, so the last entry can
        // be checked at once.
        assertEquals("bus", screen.events.get(screen.events.size() - 1));

        AnalyticEvent event = new GenericAnalyticEvent("Hello", "open", "label");
        screen.sendAnalyticEvent(event);
        assertSame(event, sent.get(sent.size() - 1));

        // Another screen replaces it: the observers see it go, and it leaves the bus.
        screen.events.clear();
        ReplaceInfoUtil.post(new Nav("/discover"));
        idle();
        assertEquals(Arrays.asList("pause", "stop", "destroy"), screen.events);
        // This second Ping adds nothing after the replacement, which shows the destroyed screen
        // was taken off the bus.
        BusProvider.post(new StartedApp.Ping());
        assertEquals(Arrays.asList("pause", "stop", "destroy"), screen.events);
    }
}
