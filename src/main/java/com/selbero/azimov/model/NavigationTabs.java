/*
 * Builds the ordered list of sidebar NavigationItems from the navigation table of the local SQLite
 * database, joined with navigation_section when that table exists. Each row is filtered by device,
 * access restriction and class resolution, and legacy class names are rewritten to current
 * fragment names before the class is resolved. Title lookups then search the built list by class
 * keyword and fall back to semantic resource titles or stored settings. The list is built once per
 * instance: getInstance creates it lazily, resetInstance rebuilds it from the controller context,
 * and clearInstance drops it so the next getInstance rebuilds it.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.fragments.EventCategoryList_Fragment;
import com.selbero.azimov.fragments.FeedbackViewPager_Fragment;
import com.selbero.azimov.fragments.IndexCategoryList_Fragment;
import com.selbero.azimov.fragments.IndexList_Fragment;
import com.selbero.azimov.fragments.MyProfile_Fragment;
import com.selbero.azimov.fragments.Notes_Fragment;
import com.selbero.azimov.fragments.QuizDetails_Fragment;
import com.selbero.azimov.fragments.QuizzesList_Fragment;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.fragments.VenueCategoryList_Fragment;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.game.Game_Fragment;
import com.selbero.azimov.interfaces.ILegacyNavSupportMapper;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.instagram.view.InstagramGallery_Fragment;
import com.selbero.instagram.view.InstagramPreview_Fragment;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteQueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a list of "tab" items for the navigation sidebar menu
 *
 */
public class NavigationTabs {
    private static final String TAG = "com.selbero.azimov.model.NavigationTabs";

    /**
     * Guarded by the class lock, since getInstance, resetInstance and clearInstance are all static
     * synchronized.
     */
    private static NavigationTabs instance = null;

    /**
     * May be null; when present it is applied after the old-name lookup and can override its
     * result.
     */
    private ILegacyNavSupportMapper legacyNavMapper;
    /**
     * Filled only in the constructor; an item is added only when it has a Nav, so each item's
     * index equals its position here, with the diagnostics entries continuing that count.
     */
    private ArrayList<NavigationItem> tabs = new ArrayList<NavigationItem>();

    /**
     * Mapping for old "activity" class names to Fragment ones.
     */
    private final Map<String, String> mOldClassNameLookup = new HashMap<>();

    /**
     * Singleton method for getting a "read-only" instance of this class
     *
     */
    public static synchronized NavigationTabs getInstance(Context context) {
        if (null == instance) {
            instance = new NavigationTabs(context.getApplicationContext());
        }

        return instance;
    }

    public static synchronized void resetInstance() {
        instance = new NavigationTabs(Controller.getContext());
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Finds the navigation index of the tab with the given title.
     */
    public int getIndexByTitle(String title) {
        // The loop does not break, so the last match wins; for example, titles News, Map, News
        // searched for News give 2. Empty or absent titles give -1.
        int index = -1;

        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < this.tabs.size(); i++) {
                if (title.equals(this.tabs.get(i).getTitle())) {
                    index = i;
                }
            }
        }

        return index;
    }

    public ArrayList<NavigationItem> getTabs() {
        return this.tabs;
    }

    /**
     * Returns a tab title based on an item class
     */
    public String getTitle(String cls) {
        if (TextUtils.isEmpty(cls)) {
            return "";
        }
        // Strips the package, for example com.x.IndexList_Fragment becomes IndexList_Fragment; a
        // dot at position 0 is left in place.
        int p = cls.lastIndexOf(".");
        if (p > 0) {
            cls = cls.substring(p + 1);
        }

        // Checks run in this order, so a name containing both Index and Events is treated as an
        // index list.
        if (cls.contains("Index")) {
            // index list
            return getTitle("Index", cls);
        } else if (cls.contains("Events") || cls.contains("Schedule")) {
            // events list
            return getTitle("Events", cls);
        } else if (cls.contains("Attendee")) {
            // attendee list
            return getTitle("Attendee", cls);
        } else if (cls.contains("Venue")) {
            return getTitle("Venue", cls);
        } else {
            return getTitle("", cls);
        }
    }

    /**
     * Returns a tab title based on keyword
     */
    public String getTitleByKeyWord(String keyword) {
        // An empty short class name turns off the settings fallback, so an unmatched keyword gives
        // an empty string.
        return getTitle(keyword, "");
    }

    /**
     * Look for a title assigned to the base class name
     *
     * @param cls - keyword to look for in the tab class names, can be empty
     * @param shortcls - class name without namespace, can be empty
     */
    private String getTitle(String cls, String shortcls) {
        if (!TextUtils.isEmpty(cls)) {
            boolean mult = false;
            String title = "";
            int k = 0;

            for (int i = 0; i < this.tabs.size(); i++) {
                // Counts tabs whose fully qualified class name contains the keyword and that carry
                // a category, no top filter (negative value) and are not logout entries.
                if (this.tabs.get(i).getTabClass().getName().contains(cls)) {
                    // only category tabs without a top filter that are not logout entries count
                    if (!TextUtils.isEmpty(this.tabs.get(i).getNav().getCategory()) && this.tabs.get(i).getNav().getTopFilter() < 0 && !this.tabs.get(i).getNav().isLogout()) {
                        title = this.tabs.get(i).getTitle();

                        // Stops at the second match, since only a single match can supply the
                        // title.
                        if (++k > 1) {
                            // multiple entries with the same class
                            mult = true;
                            break;
                        }
                    }
                }
            }

            // Exactly one match returns that tab's title. Zero or several matches fall back to a
            // semantic title chosen by keyword; for example, two Index category tabs return
            // pageTitleKeyword("Index", R.string.speakers). The keyword Events reaches the Event
            // branch through contains.
            if (!mult && k != 0) {
                return title;
            } else {
                if (cls.contains("Index")) {
                    return SEMANTICS.pageTitleKeyword(cls, R.string.speakers);
                } else if (cls.contains("Event")) {
                    return SEMANTICS.pageTitleKeyword(cls, R.string.schedule);
                } else if (cls.contains("Attendee")) {
                    return SEMANTICS.pageTitleKeyword(cls, R.string.attendees);
                } else if (cls.contains("Venue")) {
                    return SEMANTICS.pageTitleKeyword(cls, R.string.venues);
                }
            }
        }

        // could not find anything appropriate - return
        if (TextUtils.isEmpty(shortcls) || null == Controller.getContext()) {
            // Reached when the keyword is empty or matches none of the four semantic groups, and
            // also without an application context.
            return "";
        } else {
            // Setting key example: shortcls "Notes_Fragment" reads
            // "com.selbero.azimov.Notes_Fragment".
            return Settings.getString("com.selbero.azimov." + shortcls, "");
        }
    }

    /**
     * Returns the title of a tab at a given index
     */
    public String getTitle(int index) {
        // Gives null, not an empty string, for an index outside the list.
        if (index >= 0 && index < this.tabs.size()) {
            return this.tabs.get(index).getTitle();
        } else {
            return null;
        }
    }

    /**
     * Retrieve the first navigation item that should be automatically selected when launching, or the first tab by default
     *
     */
    public NavigationItem getFirstNavigationItem() {
        // The first item flagged as default selection wins, even if later items are also flagged.
        for (NavigationItem item : this.tabs) {
            if (item.getNav().isDefaultSelection()) {
                return item;
            }
        }

        // Requires at least one tab; with an empty list, get(0) throws IndexOutOfBoundsException.
        return getTabs().get(0);
    }

    /**
     * Retrieve the Nav of the first navigation item that should be automatically selected when launching
     *
     */
    public Nav getFirstNav() {
        return getFirstNavigationItem().getNav();
    }

    /**
     * Construct the singleton {@link NavigationTabs} object based on the tabs in the SQLite navigation table.
     */
    private NavigationTabs(Context context) {

        // Values are simple class names except the game entry, which uses the fully qualified
        // name; two old category names map to the same index category fragment.
        this.mOldClassNameLookup.put("Events_ListToday_Activity_Fragment", Schedule_Pager_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("Discover_Activity_Fragment", Discover_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("MyProfile_Activity_Fragment", MyProfile_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("ActionLinks_Activity_Fragment", ActionLinks_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("WebView_Activity_Fragment", WebView_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("InstagramGallery_Activity_Fragment", InstagramGallery_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("Game_Activity_Fragment", Game_Fragment.class.getName());
        this.mOldClassNameLookup.put("IndexList_Activity_Fragment", IndexList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("EventCategoryList_Activity_Fragment", EventCategoryList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("IndexCategoryList_Activity_Fragment", IndexCategoryList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("EventTypeCategoryList_Activity_Fragment", IndexCategoryList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("VenueCategoryList_Activity_Fragment", VenueCategoryList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("FeedbackList_Activity_Fragment", FeedbackViewPager_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("InstagramPreview_Activity_Fragment", InstagramPreview_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("QuizzesList_Activity_Fragment", QuizzesList_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("Notes_Activity_Fragment", Notes_Fragment.class.getSimpleName());
        this.mOldClassNameLookup.put("QuizDetails_Activity_Fragment", QuizDetails_Fragment.class.getSimpleName());

        // Fetched once per build, so a mapper change takes effect only after resetInstance or
        // clearInstance.
        this.legacyNavMapper = Product.getInstance().getLegacyNavSupportMapper();

        SQLiteQueryBuilder sb = new SQLiteQueryBuilder();

        Cursor navCrs = null;

        SqliteDB stddb = Database.getDB();

        // The presence of the section table chooses the query shape and whether pinned, s_serial
        // and name are read later.
        boolean isNavigationSectionTableEnabled = SqliteDB.tableExists(stddb, "navigation_section");

        if (isNavigationSectionTableEnabled) {
            // The LEFT JOIN keeps navigation rows with no matching section; a section matches only
            // when its device is all or contains android, ignoring case. The %% escapes become a
            // literal LIKE '%android%' after String.format.
            sb.setTables(String.format("%s AS n LEFT JOIN %s AS s ON %s = %s AND (LOWER(%s) = 'all' OR LOWER(%s) LIKE '%%android%%')", "navigation", "navigation_section", "n.navigation_section_ref", "s.serial", "s.device", "s.device"));

            // Both tables have a serial column, so the aliases n_serial and s_serial keep them
            // apart for getColumnIndexOrThrow.
            Projection navProj = new Projection("n.serial AS n_serial", "s.serial AS s_serial", "title", "icon", "classname", "options", "name", "pinned");

            // Optional columns are projected only when present, so older schemas still query; the
            // loop then finds them with getColumnIndex, which returns -1 when absent.
            if (SqliteDB.fieldExists(stddb, "navigation", "link_url")) {
                navProj.addColumn("link_url");
            }

            if (SqliteDB.fieldExists(stddb, "navigation", "access_restriction")) {
                navProj.addColumn("access_restriction");
            }

            // Rows without a section have a NULL s.sort_order, and because SQLite sorts NULLs
            // first in ascending order, they come before sectioned rows.
            navCrs = sb.query(stddb.getSQLiteDatabase(), navProj.columnsSqlArray(), "LOWER(n.device) = 'all' OR LOWER(n.device) LIKE '%android%'", null, null, null, "s.sort_order, s.serial, n.sort_order");
        } else {
            sb.setTables("navigation");

            // The constant s_serial and empty name keep the column set aligned with the joined
            // query; link_url is not projected here, so such rows rely on classname alone.
            Projection navProj = new Projection("serial AS n_serial", "'1' AS s_serial", "title", "icon", "classname", "options", "'' AS name");

            if (SqliteDB.fieldExists(stddb, "navigation", "access_restriction")) {
                navProj.addColumn("access_restriction");
            }

            // Device matching here is exact (android or all, case-insensitive), unlike the
            // substring match used in the sectioned query.
            navCrs = sb.query(stddb.getSQLiteDatabase(), navProj.columnsSqlArray(), "device = 'android' COLLATE NOCASE OR device = 'all' COLLATE NOCASE", null, null, null, "sort_order");
        }

        // Advances only when an item is added, so skipped rows leave no gaps.
        int index = 0;

        while (navCrs.moveToNext()) {

            try {

                JSONObject opt = null;
                // A missing options column throws and is caught below, which drops just this row.
                String optStr = navCrs.getString(navCrs.getColumnIndexOrThrow("options"));

                if (!TextUtils.isEmpty(optStr)) {
                    try {
                        // Malformed options leave opt null; the row is still processed, and
                        // NavigationItem parses the same string again on its own.
                        opt = new JSONObject(optStr);

                    } catch (JSONException je) {
                        Log.e(TAG, "NavigationTabs", je);
                    }
                }

                String access_restriction = null;
                int access_restriction_idx = navCrs.getColumnIndex("access_restriction");
                if (access_restriction_idx >= 0) {
                    access_restriction = navCrs.getString(access_restriction_idx);
                }

                String cls = navCrs.getString(navCrs.getColumnIndexOrThrow("classname"));

                // grab the endpoint link (where that's defined)
                int link_url_idx = navCrs.getColumnIndex("link_url");
                String link_url = null;
                Nav lnav = null;

                // see if this class has a URL to map to it
                if (link_url_idx >= 0) {
                    link_url = navCrs.getString(link_url_idx);

                    if (!TextUtils.isEmpty(link_url)) {
                        // A link URL overrides the classname column; a malformed one makes
                        // URI.create throw, and the catch below drops the row.
                        lnav = new Nav(URI.create(link_url));
                        cls = lnav.getClassName();
                    }
                }

                // restrictions check - from standard column or
                // from JSON
                if (TextUtils.isEmpty(access_restriction) && opt != null) {
                    // The column wins; the JSON key is consulted only when the column is absent or
                    // empty, and optString yields an empty string when the key is missing.
                    access_restriction = opt.optString("access_restriction");
                }

                // Disallowed rows are skipped before any class resolution and take no index.
                if (!TextUtils.isEmpty(access_restriction) && !Restrictions.getInstance().isAllowed(context, access_restriction)) {
                    continue;
                }

                if (TextUtils.isEmpty(cls) && null == lnav) {
                    // no reference for this menu item - skip
                    continue;
                }

                // First attempt with the name as stored; a hit here makes the renaming below
                // irrelevant.
                Class<?> clazz = Util.getClassFromString(cls);

                // if the class name cannot be derived and is set (e.g. no match) - attempt to qualify the _Fragment too
                if (null == clazz && !TextUtils.isEmpty(cls) && !cls.endsWith("_Fragment") && (null == lnav || !lnav.isActivity())) {
                    // For example, an unresolved Notes becomes Notes_Fragment, but names of
                    // activity links are left alone.
                    cls = cls + "_Fragment";
                }

                // The lookup uses the possibly suffixed name: Notes_Activity, if unresolved,
                // becomes Notes_Activity_Fragment and then maps to Notes_Fragment.
                String updatedClassFragmentName = this.mOldClassNameLookup.get(cls);

                if (!TextUtils.isEmpty(updatedClassFragmentName)) {
                    // support for legacy
                    cls = updatedClassFragmentName;
                }

                if (null != this.legacyNavMapper) {
                    String updatedLegacyClass = this.legacyNavMapper.getLegacyNavSupportFor(cls);
                    if (!TextUtils.isEmpty(updatedLegacyClass)) {
                        cls = updatedLegacyClass;
                    }
                }

                // Resolves the rewritten name only when the first attempt failed; rows whose class
                // still cannot be found are dropped.
                if (clazz != null || (clazz = Util.getClassFromString(cls)) != null) {

                    boolean pinned = false;
                    int section_serial = 0;
                    String section_name = "";

                    // Without the section table, every item gets section serial 0 and an empty
                    // name, even though that query selects '1' AS s_serial.
                    if (isNavigationSectionTableEnabled) {
                        int pinned_val = navCrs.getInt(navCrs.getColumnIndexOrThrow("pinned"));
                        pinned = pinned_val == 1;
                        section_serial = navCrs.getInt(navCrs.getColumnIndexOrThrow("s_serial"));
                        section_name = navCrs.getString(navCrs.getColumnIndexOrThrow("name"));
                    }

                    // clazz is non-null here, so NavigationItem never re-derives the class, and it
                    // receives the Nav's own link_url() instead of the raw column text.
                    NavigationItem navigationItem = new NavigationItem(index, navCrs.getInt(navCrs.getColumnIndexOrThrow("n_serial")), navCrs.getString(navCrs.getColumnIndexOrThrow("title")), navCrs.getString(navCrs.getColumnIndexOrThrow("icon")), clazz, optStr, section_serial, section_name, pinned, (lnav == null ? null : lnav.link_url()));

                    // An item whose Nav could not be built is dropped and does not use up an
                    // index.
                    if (navigationItem.getNav() != null) {
                        this.tabs.add(navigationItem);
                        index++;
                    }
                }
            } catch (Exception e) {
                // Always catch exceptions happening during this process to make sure the Navigation does not fail.
                Log.e(TAG, "Error during navigation tabs setup", e);
            }
        }
        navCrs.close();

        // Sidebar Diagnostics
        //
        // In debug mode or debug builds show more possibilities
        if (com.pritelor.core.model.Prefs.getInstance().getDebugModeOrBuild() && !this.tabs.isEmpty()) {
            // Diagnostics entries reuse the last tab's section serial, so they group with the
            // final section.
            int section_serial = this.tabs.get(this.tabs.size() - 1).getSectionSerial();

            // Each diagnostic item takes the next index, as its position in the list, e.g. with 5
            // tabs: 5, 6, 7, 8.
            this.tabs.add(new NavigationItem(index++, 0, "Diagnostics", null, null, null, section_serial, null, false, "/debug"));

            // Exactly one of the two beacon entries is added, depending on whether the beacon
            // feature is on.
            if (Product.getInstance().getBeaconManager().isFeatureEnabled()) {
                this.tabs.add(new NavigationItem(index++, 0, "Beacon Diagnostics", null, null, null, section_serial, null, false, "/beacon_debug"));
            } else {
                this.tabs.add(new NavigationItem(index++, 0, "Beacon Status", null, null, null, section_serial, null, false, "/beacon_debug_status"));
            }

            // These two sample entries appear only for the test-single product setting.
            if (Product.getInstance().isTestSingle()) {
                this.tabs.add(new NavigationItem(index++, 0, "MVP Sample", null, null, null, section_serial, null, false, "/test_sample"));
                this.tabs.add(new NavigationItem(index++, 0, "MVP LCE Sample", null, null, null, section_serial, null, false, "/test_sample_lce"));
            }
        }
    }
}
