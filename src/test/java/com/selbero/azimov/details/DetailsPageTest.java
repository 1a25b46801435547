package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the details page of a DB item, built from details_section / details_tab. */
@RunWith(RobolectricTestRunner.class)
public class DetailsPageTest {

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    static Fragment openDetails(DualPanelActivity a, Nav nav) throws Exception {
        final Fragment f = AppRun.open(a, nav);
        assertTrue(f instanceof DetailsView_Fragment);
        final ViewPager pager = f.getView().findViewById(R.id.detail_pager_sections);
        AppRun.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return f;
    }

    @Test
    public void eventPageShowsHeaderAndSectionsInTabs() throws Exception {
        DualPanelActivity a = AppRun.start();
        Fragment f = openDetails(a, new Nav(new Event(101)));
        View header = f.getView().findViewById(R.id.detail_header);
        assertTrue(texts(header, new ArrayList<>()).contains("Voice Actor Panel"));
        View strip = f.getView().findViewById(R.id.detail_tabs);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("[INFO, LOCATION]", texts(strip, new ArrayList<>()).toString());
        assertEquals("Voice Actor Panel", ((DetailsView_Fragment) f).getTitle().toString());
    }

    @Test
    public void singleTabHidesTheStripAndNavTabSelectsTab() throws Exception {
        DualPanelActivity a = AppRun.start();
        Fragment venue = openDetails(a, new Nav(new Venue(2)));
        assertEquals(View.GONE, venue.getView().findViewById(R.id.detail_tabs).getVisibility());

        Nav nav = new Nav(new Event(100));
        nav = new Nav(nav.toString() + "&tab=2");
        Fragment event = openDetails(a, nav);
        assertEquals(1, ((ViewPager) event.getView().findViewById(R.id.detail_pager_sections)).getCurrentItem());
    }
}
