/*
 * Builds the schedule screen in code as a tab strip over a ViewPager. The pages are the day
 * timestamps from DaySelectorUtil, and each page is a ListView backed by its own cursor from
 * queryDay. The pager opens on the stored selected day and writes each newly selected day back.
 * Creating a page runs its query and destroying the page closes the cursor, so a cursor lives only
 * while the pager holds its page. A reminder bus event redraws the rows of the attached pages.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.view.PagerSlidingTabStrip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Schedule screen (side-menu item): one tab per festival day of {@link DaySelectorUtil} (the first
 * one "All" when that option is on), each listing the day's events. The chosen day is kept in Prefs
 * through DaySelectorUtil; a tapped event opens its details.
 */
public class Schedule_Pager_Fragment extends AzimovFragmentImpl {

    /**
     * One day in milliseconds (86,400,000), used as the exclusive end of a day's query window.
     */
    private static final long DAY_MS = 24L * 3600000L;

    private ViewPager mPager;
    /**
     * Starts empty, so getCount is 0 and no pages appear when DaySelectorUtil.init fails. A page
     * position is an index into this array.
     */
    private long[] mDays = new long[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // Needed so the @Subscribe onReminderChange below receives events.
        registerForBus();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (DaySelectorUtil.init(context, true)) {
            mDays = DaySelectorUtil.getAvailableDatesTimestamp(context);
        }
        final PagerSlidingTabStrip strip = new PagerSlidingTabStrip(context);
        PagerStripUtil.stylePagerSlidingStrip(strip);
        layout.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density)));

        mPager = new ViewPager(context);
        // Android saves a view's state only when it has an id.
        mPager.setId(View.generateViewId());
        mPager.setAdapter(new DaysAdapter());
        // Zero height with weight 1 makes the pager fill the space left under the strip.
        layout.addView(mPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Restores the stored day by matching its timestamp. With no match the pager stays on page
        // 0; the loop does not break, so if a timestamp repeated, the last match would win.
        if (mDays.length > 0) {
            final long selected = DaySelectorUtil.getSelectedDay(context);
            for (int i = 0; i < mDays.length; i++) {
                if (mDays[i] == selected) {
                    mPager.setCurrentItem(i, false);
                }
            }
        }
        strip.setViewPager(mPager);
        strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position indexes the same mDays array the adapter uses, so the stored value is
                // that page's timestamp.
                DaySelectorUtil.setSelectedDay(getContext(), mDays[position]);
            }
        });
        return layout;
    }

    /** The shown rows' reminder icons follow a changed reminder. */
    @Subscribe
    public void onReminderChange(OnAgendaObjReminderChanged change) {
        // Only the pages the pager currently holds are children. Each one is a ListView with an
        // EventAdapter because instantiateItem adds nothing else. notifyDataSetChanged redraws the
        // rows without running the query again.
        for (int i = 0; i < mPager.getChildCount(); i++) {
            ((EventAdapter) ((ListView) mPager.getChildAt(i)).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Events of the festival day starting at dayStart (ALL_DAYS: every timed event), with the
     * columns of {@link Event#getProjectionEvents()}.
     */
    static Cursor queryDay(long dayStart) {
        final SqliteDB db = Database.getDB();
        // Without a database the page's adapter gets a null cursor, which destroyItem tolerates.
        if (db == null) {
            return null;
        }
        // The inner join drops events that have no 'event' row in Allowed, and the WHERE clause
        // drops rows marked invisible. The LEFT JOIN keeps events without a venue. The
        // show_whatson filter is added only when that column exists. Ordering by serial after
        // time_start keeps events that share a start time in a fixed order.
        final String sql = "SELECT " + Event.getProjectionEvents().columnsSql()
                + " FROM event JOIN Allowed ON Allowed.id = event.serial AND Allowed.type = 'event'"
                + " LEFT JOIN venue ON venue.serial = event.venue_ref"
                + " WHERE event.time_start IS NOT NULL AND event.time_start >= ? AND event.time_start < ?"
                + (SqliteDB.fieldExists(db, "event", "show_whatson") ? " AND event.show_whatson = 1" : "")
                + " AND (Allowed.allowed != " + DataObjectStatus.invisible.getColumnValue() + " OR Allowed.allowed IS NULL)"
                + " ORDER BY event.time_start, event.serial";
        if (dayStart == DaySelectorUtil.ALL_DAYS) {
            // The bounds are compared as text, so every start time whose text begins with a year
            // below 9999 passes.
            return db.query(sql, new String[]{"", "9999"});
        }
        // time_start is compared as text, so the window ends are written in the same "yyyy-MM-dd
        // HH:mm:ss" form, in UTC. The window is [dayStart, dayStart + 86,400,000 ms).
        final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return db.query(sql, new String[]{utc.format(new Date(dayStart)), utc.format(new Date(dayStart + DAY_MS))});
    }

    private class DaysAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDays.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The ALL_DAYS entry is not a real timestamp, so it gets a fixed label instead of a
            // formatted date.
            if (mDays[position] == DaySelectorUtil.ALL_DAYS) {
                return "All";
            }
            // Labels use the festival time zone and the device locale: weekday and month
            // abbreviations plus the day number.
            final SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            format.setTimeZone(DateUtil.getFestivalTimeZone());
            return format.format(new Date(mDays[position]));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ListView list = new ListView(container.getContext());
            // The query runs on the calling thread when the page is created. The click handler
            // needs each row's tag to hold the event serial as a Long.
            list.setAdapter(new EventAdapter(getActivity(), queryDay(mDays[position]), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReplaceInfoUtil.post(new Event((Long) v.getTag()));
                }
            }, "Schedule"));
            // The returned object must be this same view because isViewFromObject compares by
            // identity.
            container.addView(list);
            return list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final ListView list = (ListView) object;
            // The page owns its cursor, so the cursor is closed here. It is null when the database
            // was missing at creation.
            final Cursor cursor = ((EventAdapter) list.getAdapter()).getCursor();
            if (cursor != null) {
                cursor.close();
            }
            container.removeView(list);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
