/*
 * Groups the sections of a detail page into tabs read from table details_tab and builds one
 * scrolling view per tab when first asked. loadSections must run before indexSections: it fills
 * mAllTabs, and indexSections then assigns each attached section to a tab and publishes the
 * non-empty tabs in mTabs. The position-based getters and getTabViewFor read mTabs. Built views
 * stay cached by position in mTabViews until onDestroy.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsTabController;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.OnDetailListScrollEvent;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.view.AzimovScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Spreads the sections of a detail page over the tabs of table details_tab (serial, name,
 * details_type, sort_order). A section goes to the tab of its tab serial; sections without a known
 * tab go to the first tab. Tabs without sections are not shown.
 */
public class DetailsTabControllerImpl implements DetailsTabController {

    /**
     * One tab row and the sections assigned to it; serial is null only for the unnamed tab that is
     * added when no rows are found.
     */
    private static class TabInfo {
        final String serial;
        final String name;
        final List<DetailsSection> sections = new ArrayList<>();

        TabInfo(String serial, String name) {
            this.serial = serial;
            this.name = name;
        }
    }

    /**
     * Every tab for the current details type, in query order (sort_order, then serial). After
     * loadSections it is never empty, so index 0 always exists as the fallback target.
     */
    private final List<TabInfo> mAllTabs = new ArrayList<>();
    /**
     * The shown tabs. indexSections replaces this with a whole new list rather than editing it, so
     * unsynchronized readers that copy the reference once see one consistent list.
     */
    private volatile List<TabInfo> mTabs = new ArrayList<>();
    /**
     * Built tab views keyed by position. Only onDestroy clears them; a later indexSections that
     * changes mTabs leaves them in place.
     */
    private final SparseArray<View> mTabViews = new SparseArray<>();

    @Override
    public synchronized void loadSections(DetailsType detailsType) {
        // Drops the old rows first; any sections assigned by an earlier indexSections go with
        // them.
        mAllTabs.clear();
        final SqliteDB db = Database.getDB();
        if (detailsType != null && db != null) {
            // The enum name is lowered with Locale.US so the match does not depend on the device
            // locale's case rules.
            final Cursor cursor = db.query("SELECT serial, name FROM details_tab WHERE details_type = ? ORDER BY sort_order, serial",
                    new String[]{detailsType.name().toLowerCase(Locale.US)});
            try {
                while (cursor != null && cursor.moveToNext()) {
                    mAllTabs.add(new TabInfo(cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                DatabaseUtil.closeCursor(cursor);
            }
        }
        // With no database, no details type or no matching rows, one unnamed tab with a null
        // serial is added so index 0 is valid afterwards.
        if (mAllTabs.isEmpty()) {
            mAllTabs.add(new TabInfo(null, ""));
        }
    }

    @Override
    public synchronized void indexSections(List<DetailsSection> sections) {
        // Clears earlier assignments so that calling this again with a new list does not add
        // sections twice.
        for (TabInfo tab : mAllTabs) {
            tab.sections.clear();
        }
        for (DetailsSection section : sections) {
            // Sections that are not attached are left out of every tab.
            if (section.getStatus() == DetailsSection.Status.NOT_ATTACHED) {
                continue;
            }
            // Defaults to the first tab, so a section whose tab serial matches no tab lands there.
            // The null check keeps a null tab serial from matching the unnamed tab by equality.
            TabInfo target = mAllTabs.get(0);
            for (TabInfo tab : mAllTabs) {
                if (tab.serial != null && TextUtils.equals(tab.serial, section.getTabSerial())) {
                    target = tab;
                    break;
                }
            }
            target.sections.add(section);
        }
        final List<TabInfo> tabs = new ArrayList<>();
        for (TabInfo tab : mAllTabs) {
            if (!tab.sections.isEmpty()) {
                tabs.add(tab);
            }
        }
        // If every section was skipped, the first tab is still published, so getNumberOfTabs
        // returns at least 1 and position 0 stays valid.
        if (tabs.isEmpty()) {
            tabs.add(mAllTabs.get(0));
        }
        mTabs = tabs;
    }

    @Override
    public int getNumberOfTabs() {
        return mTabs.size();
    }

    @Override
    public View getTabViewFromCache(int position) {
        return mTabViews.get(position);
    }

    @Override
    public void onTabSelected(int position) {
        // Tab views are built by the pager; nothing else follows the selection.
    }

    @Override
    public int getPositionByTabSerial(String tabSerial) {
        // Reads the volatile field once, so the loop's bound and its items come from the same
        // list.
        final List<TabInfo> tabs = mTabs;
        for (int i = 0; i < tabs.size(); i++) {
            if (TextUtils.equals(tabs.get(i).serial, tabSerial)) {
                return i;
            }
        }
        // An unknown tab serial, or one whose tab has no sections, falls back to the first
        // position.
        return 0;
    }

    @Override
    public CharSequence getTabName(int position) {
        final List<TabInfo> tabs = mTabs;
        // An out-of-range position gives an empty name rather than an exception.
        return position >= 0 && position < tabs.size() ? tabs.get(position).name : "";
    }

    /**
     * Builds the scroll view of a tab: a blank area as tall as the header, then the section views.
     * Scrolling the first tab is posted as OnDetailListScrollEvent so the header follows it.
     */
    @Override
    public View getTabViewFor(int position, int dummyHeaderHeight) {
        // A cached view is returned as is, keeping the header height and sections of its first
        // build until onDestroy.
        View cached = mTabViews.get(position);
        if (cached != null) {
            return cached;
        }
        final Context context = Controller.getContext();
        final AzimovScrollView scrollView = new AzimovScrollView(context);
        scrollView.setFillViewport(true);
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The top padding leaves a blank area for the header; for example, a height of 200 px puts
        // the first section 200 px down.
        content.setPadding(0, dummyHeaderHeight, 0, 0);
        scrollView.addView(content, new AzimovScrollView.LayoutParams(
                AzimovScrollView.LayoutParams.MATCH_PARENT, AzimovScrollView.LayoutParams.WRAP_CONTENT));

        // position must be below getNumberOfTabs, or get throws.
        for (DetailsSection section : mTabs.get(position).sections) {
            final View view = section.createView(content);
            if (view != null) {
                content.addView(view);
            }
            // Created after the page was resumed, so start and resume are given by hand.
            if (section instanceof LifeCycleObserver) {
                ((LifeCycleObserver) section).onStart();
                ((LifeCycleObserver) section).onResume();
            }
        }

        // Only the first tab reports scrolling, so the header follows that tab alone.
        if (position == 0) {
            scrollView.setOnScrollListener(new AzimovScrollView.OnScrollListener() {
                @Override
                public void onScrollChanged(int scrollY) {
                    BusProvider.post(new OnDetailListScrollEvent(scrollY));
                }
            });
        }
        mTabViews.put(position, scrollView);
        return scrollView;
    }

    @Override
    public void onDestroy() {
        // After this, getTabViewFor builds the views again, which also starts and resumes the
        // LifeCycleObserver sections again.
        mTabViews.clear();
    }
}
