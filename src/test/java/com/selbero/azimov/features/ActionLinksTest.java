/*
 * Drives the action links screen reached from the drawer's Information entry. The test finds that
 * navigation item by title, posts its Nav on the app's bus and waits for the rendered texts. Two
 * recursive view walkers do the reading: texts collects visible TextView strings in layout order,
 * and rows finds a label's clickable ancestor so taps reach the row's listener. The test checks
 * sections and per-device filtering against the bundled data. It then inserts extra link rows by
 * SQL, reopens the screen for each pick, and finally repeats under a Turkish default locale.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Job 3: the drawer's "Information" row lists the event DB's action links by section and opens them. */
@RunWith(RobolectricTestRunner.class)
public class ActionLinksTest {

    @Test
    public void sectionsAndLinksForThisDeviceOpenByType() throws Exception {
        final DualPanelActivity activity = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        NavigationItem info = null;
        // There is no break, so if several tabs share the title the last one wins.
        for (NavigationItem item : NavigationTabs.getInstance(app).getTabs()) {
            if ("Information".equals(item.getTitle())) {
                info = item;
            }
        }
        assertNotNull(info);
        ReplaceInfoUtil.post(info.getNav());
        // The seven strings count section headers as well as link titles, the same strings
        // asserted next.
        AppRun.waitFor(() -> texts(screen(activity).getView()).size() == 7);
        // Sections in order; a link without a section shows in each; the iOS-only link is left out.
        assertEquals("[Information, About the Show, Show Website, Rate this App, Follow Us, Contact Us, Rate this App]",
                texts(screen(activity).getView()).toString());

        row(activity, "Contact Us").performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // once and a later null means nothing was started.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        row(activity, "Rate this App").performClick();
        // Only the suffix is checked, so any store URI form passes as long as it names this
        // package.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));
        row(activity, "Show Website").performClick();
        // A website link opens a dialog instead of an intent; it is dismissed before the next tap.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // A link without a value does nothing.
        row(activity, "About the Show").performClick();
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A subgroup opens its children (no sections: the children list), filtered to a phone in portrait
        // and to the supported types.
        Object[][] rows = {
                {50, "More", "subgroup", null, 0, 9, null, null, null, 1},
                {51, "Settings", "app_preferences", null, 50, 1, "android", "0", "0", null},
                {52, "Tablet only", "website", "http://127.0.0.1/t", 50, 2, null, "1", null, null},
                {53, "Landscape only", "website", "http://127.0.0.1/l", 50, 3, "all", null, "1", null},
                {54, "Not supported", "telepathy", "x", 50, 4, null, null, null, null},
                {55, "Schedule", "website", "animeexpo://discover", 50, 5, "", "", "", null}};
        // Columns follow the INSERT order. Row 50 is the subgroup, and rows 51 to 55 are its
        // children. Row 52 needs a tablet, row 53 needs landscape, and row 54 has an unknown type.
        // Row 55 uses empty strings for the device columns, which must count as unrestricted just
        // as null does.
        for (Object[] r : rows) {
            Database.getDB().getSQLiteDatabase().execSQL("INSERT INTO action_links (serial, title, action_type, action_value,"
                    + " parent_ref, sort_order, platform, tablet, landscape, action_sections_ref) VALUES (?,?,?,?,?,?,?,?,?,?)", r);
        }
        // Each entry is a child title and the fragment class it must open. The list is reopened
        // from Information each time because the previous click replaced the screen.
        for (String pick : new String[]{"Schedule:Discover_Fragment", "Settings:Settings_Fragment"}) {
            ReplaceInfoUtil.post(info.getNav());
            AppRun.waitFor(() -> texts(screen(activity).getView()).contains("More"));
            row(activity, "More").performClick();
            AppRun.idle();
            assertEquals("More", ((ActionLinks_Fragment) screen(activity)).getTitle());
            // Order follows sort_order, 1 for Settings and 5 for Schedule; the other three
            // children are filtered out.
            assertEquals("[Settings, Schedule]", texts(screen(activity).getView()).toString());
            row(activity, pick.split(":")[0]).performClick();
            AppRun.idle();
            assertEquals(pick.split(":")[1], screen(activity).getClass().getSimpleName());
        }

        // On a Turkish device the types with an I (website, email, rate_this_app) still match their rows.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ReplaceInfoUtil.post(info.getNav());
            AppRun.waitFor(() -> texts(screen(activity).getView()).contains("More"));
            assertTrue(texts(screen(activity).getView()).containsAll(Arrays.asList("Show Website", "Contact Us", "Rate this App")));
        } finally {
            // Restored in finally so a failure does not leave later code under the Turkish locale.
            Locale.setDefault(locale);
        }
    }

    private static Fragment screen(DualPanelActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Asserts that the current screen is the links list; get(0) throws if no label has the title.
     */
    private static View row(DualPanelActivity activity, String title) {
        Fragment screen = screen(activity);
        assertTrue(screen instanceof ActionLinks_Fragment);
        List<View> found = new ArrayList<>();
        rows(screen.getView(), title, found);
        return found.get(0);
    }

    private static void rows(View view, String title, List<View> found) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            // Climbs from the label to the nearest ancestor with a click listener, so the tap
            // reaches the same listener a user's tap would.
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            found.add(row);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), title, found);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only a TextView's own visibility is checked, so a hidden TextView is skipped while a
        // hidden ViewGroup's children are still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
