/*
 * Toggles the favorite of event 101 through the FavoriteView on its detail page, on rows built by
 * the product's event adapter, and on the My Favorites list. Each view must reflect the stored
 * state. The detail page loads its sections on a worker thread, so each test waits for the view to
 * appear before clicking. A state set in one view is read back by new views of the same event,
 * which is how the tests show it is kept.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.view.FavoriteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: an event's favorite toggled through FavoriteView on its detail page and on its list row, kept in the user DB. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void eventFavoriteToggledOnDetailsAndRowsAndKept() throws Exception {
        DualPanelActivity activity = AppRun.start();
        // The first detail page starts unfavorited; one click selects the view and sets the status
        // to FAVORITED.
        View first = AppRun.open(activity, "/details?type=event&serial=101").getView();
        AppRun.waitFor(() -> favoriteView(first) != null);
        FavoriteView details = favoriteView(first);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertFalse(details.isSelected());
        details.performClick();
        assertTrue(details.isSelected());
        assertEquals(FavoriteStatus.FAVORITED, details.getFavorite().getStatus());

        // The event rows show the kept state; a row's toggle changes it for every view of the event.
        Cursor events = Database.getDB().query("SELECT " + Event.getProjectionEvents().columnsSql()
                + " FROM event LEFT JOIN venue ON venue.serial = event.venue_ref ORDER BY event.serial");
        EventAdapter adapter = Product.getInstance().getEventAdapter(activity, events, null, "schedule");
        FrameLayout parent = new FrameLayout(activity);
        FavoriteView row100 = favoriteView(adapter.getView(0, null, parent));
        FavoriteView row101 = favoriteView(adapter.getView(1, null, parent));
        assertFalse(row100.isSelected());
        assertTrue(row101.isSelected());
        row101.performClick();
        assertFalse(row101.isSelected());
        // Re-opening the page builds a fresh FavoriteView, so its unselected state must come from
        // what was stored, not from the row's view.
        View page = AppRun.open(activity, "/details?type=event&serial=101").getView();
        AppRun.waitFor(() -> favoriteView(page) != null);  // sections load on a worker thread
        assertFalse(favoriteView(page).isSelected());

        // The contract's stored values and its listener: a toggle reports a screen action.
        Favorite favorite = row100.getFavorite();
        final boolean[] finished = {false};
        // toggleStatus returns the new status and calls the listener with true when favoriting,
        // and the row's view follows the change. The second toggle passes a null listener.
        assertEquals(FavoriteStatus.FAVORITED, favorite.toggleStatus(isFavoriting -> finished[0] = isFavoriting, activity, 0));
        assertTrue(finished[0]);
        assertTrue(row100.isSelected());
        assertEquals(FavoriteStatus.UNFAVORITED, favorite.toggleStatus(null, activity, 0));
        assertFalse(row100.isSelected());
        // The cursor is closed only after the adapter's rows are no longer used.
        events.close();
    }

    @Test
    public void favoritesRowListsStarredEventsAndFollowsTheirStars() throws Exception {
        DualPanelActivity activity = AppRun.start();
        View page = AppRun.open(activity, "/details?type=event&serial=101").getView();
        AppRun.waitFor(() -> favoriteView(page) != null);
        favoriteView(page).performClick();

        // After starring event 101, the drawer's list holds exactly that event, its row tagged
        // with serial 101 as a long. Unstarring from the row drops it from the adapter at once.
        ListView list = (ListView) AttendeeTestApp.openDrawerItem(activity, "My Favorites").getView();
        assertTrue(list.getAdapter() instanceof FavoritesEventsAdapter);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(101L, row.getTag());
        favoriteView(row).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Returns null while the tree has no favorite view yet, which the waits above rely on.
     */
    private static FavoriteView favoriteView(View root) {
        return (FavoriteView) root.findViewById(R.id.favorite_view);
    }
}
