package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Support the day selection in calendar mode
 */
public class DaySelectorUtil {

    /** The tag. */
    private static final String TAG = DaySelectorUtil.class.getName();
    /** Current selected date. */
    private static final String PREF_SELECTED_DAY = "PREF_SELECTED_DAY";
    /** Represents using the all-day value */
    public static final int ALL_DAYS = -1;
    /** Array of available dates. */
    private static Date[] sAvailableDates;
    /** Array of available dates (timestamp). */
    private static long[] sAvailableDatesTimeStamp;
    /** Index of current day in the list available dates. */
    private static int sCurrentDayIndex;
    /** Top filters of events, comma separated */
    private static String sTopFiltersInCSV;

    /**
     * Init the class
     *
     * @param context  The context
     * @param forceInit true if force
     * @return true if fine
     */
    public synchronized static boolean init(Context context, boolean forceInit) {
        return init(context, forceInit, null);
    }

    /**
     * Init the class
     *
     * @param context the context
     * @param forceInit true if force
     * @param topFiltersInCSV top filters in CSV
     * @return true if fine
     */
    public synchronized static boolean init(Context context, boolean forceInit, String topFiltersInCSV) {
        android.util.Log.d(TAG, "init force? " + forceInit);

        // The cached arrays are reused only when not forced and the filter list equals the
        // previous one, with two nulls counting as equal; an empty string and null count as
        // different here.
        if (!forceInit && sAvailableDatesTimeStamp != null &&
                (sTopFiltersInCSV != null && sTopFiltersInCSV.equals(topFiltersInCSV) ||
                        sTopFiltersInCSV == null && topFiltersInCSV == null)) {
            // Already init
            android.util.Log.d(TAG, "already inited, no init");
            return true;
        }

        android.util.Log.d("com.selbero.azimov.util.DaySelectorUtil.time", "init starts");

        // Get the timezone's UTC offset (in minutes, as some zones are off by half or quarter hours)
        int timeZoneOffsetMinutes = DateUtil.getFestivalTimeZone().getOffset(DateUtil.currentDateTime().getTime()) / 60000;
        // shift the day boundary by the configured midnight hour
        timeZoneOffsetMinutes -= DateUtil.getMidnight_hour() * 60;

        /**
         * Get the dates. DISTINCT will select unique values only. date() is to
         * select only the date part
         */
        String whatsonWhere = "";
        // The column is checked first because not every database has it; without the check the
        // query would fail where it is missing.
        if (SqliteDB.fieldExists(Database.getDB(), "event", "show_whatson")) {
            whatsonWhere = " AND " + "show_whatson" + " = 1";
        }

        String topfilterWhere = "";
        if (!TextUtils.isEmpty(topFiltersInCSV)) {
            // The CSV is placed into the SQL as it stands, so it must already be a valid
            // comma-separated list of values for IN.
            topfilterWhere = " AND " + "top_filter_ref" + " IN (" + topFiltersInCSV + ")";
        }

        String sqlString = "SELECT DISTINCT date(" + "time_start" + ", '" +
                timeZoneOffsetMinutes +
                " minute') as day from " +
                "event" + " JOIN " + "Allowed" + " ON " + "id" + " = " + "serial" + " AND " +
                "type" + " = '" + "event" + "'" +
                " WHERE day IS NOT NULL" +
                whatsonWhere +
                topfilterWhere +
                " AND " + "time_start" + " IS NOT NULL " +
                " AND (" + "allowed" + " != " + DataObjectStatus.invisible.getColumnValue() + " OR " + "allowed" + " is NULL)" + // only objects which are not invisible are queried
                " ORDER BY day";

        Cursor cur = Database.getDB().query(sqlString);
        if (cur == null) {
            return false;
        }

        // An empty result returns false and leaves the previous arrays and index unchanged.
        if (cur.getCount() <= 0) {
            cur.close();
            return false;
        }

        boolean isAllOptionEnabled = CONFIG.scheduleCalendarEnableAll();
        int size = cur.getCount();
        // With the all option on, slot 0 holds ALL_DAYS and a null Date, and the real days start
        // at index 1, so the arrays are one longer than the row count.
        if (isAllOptionEnabled) {
            size++;
        }

        long[] availableDatesTimeStamp = new long[size];
        Date[] availableDates = new Date[size];

        int index = 0;
        if (isAllOptionEnabled) {
            index = 1;
        }

        if (isAllOptionEnabled) {
            availableDatesTimeStamp[0] = ALL_DAYS;
            availableDates[0] = null;
        }

        SimpleDateFormat dfmDay = null;
        if (cur.moveToFirst()) {
            // SQLite date() always yields yyyy-MM-dd; for Arabic the dashes are swapped to slashes
            // below so the string matches this pattern.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
                dfmDay = new SimpleDateFormat("yyyy/MM/dd");
            }
            else {
                dfmDay = new SimpleDateFormat("yyyy-MM-dd");
            }
            dfmDay.setTimeZone(DateUtil.getFestivalTimeZone());
            do {
                String day = cur.getString(cur.getColumnIndexOrThrow("day"));

                // Rows with an empty day are skipped without moving index, which leaves trailing
                // slots as 0 and null.
                if (!TextUtils.isEmpty(day)) {
                    try {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
                            day = day.replace("-", "/");
                        }
                        Date midDay = dfmDay.parse(day);
                        Date startOfTheDay = DateUtil.midnight(midDay);
                        availableDatesTimeStamp[index] = startOfTheDay.getTime();
                        availableDates[index] = startOfTheDay;
                        index++;

                    }
                    catch (ParseException e) {
                        Log.e(TAG, "init", e);
                        cur.close();
                        return false;
                    }
                }
            } while (cur.moveToNext());

        }
        cur.close();

        // Both arrays are assigned only after every row parsed, so readers never see a half-filled
        // array; the filter is recorded with them, so a failed init leaves the old filter with the
        // old arrays.
        sAvailableDatesTimeStamp = availableDatesTimeStamp;
        sAvailableDates = availableDates;
        sTopFiltersInCSV = topFiltersInCSV;

        long chosen = Event.startOfTheClosestDayTimestamp();
        if (chosen <= 0) {
            sCurrentDayIndex = 0;
        }
        else {
            // A timestamp not found in the list maps to index 0, which is the all-days entry when
            // that option is on.
            sCurrentDayIndex = getIndexFromTimestamp(chosen);
        }

        android.util.Log.d("com.selbero.azimov.util.DaySelectorUtil.time", "init stops");

        return true;
    }

    /**
     * Get the index from timestamp
     *
     * @param timestamp the timestamp
     * @return the index
     */
    private static int getIndexFromTimestamp(long timestamp) {
        if (sAvailableDatesTimeStamp != null) {
            for (int i = 0; i < sAvailableDatesTimeStamp.length; i++) {
                // Only an exact millisecond match counts, so callers must pass the start-of-day
                // value produced by DateUtil.midnight.
                if (sAvailableDatesTimeStamp[i] == timestamp) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Get the current day index
     *
     * @return the index
     */
    public static int getCurrentDayIndex() {
        return sCurrentDayIndex;
    }

    /**
     * Get the current day timestamp
     *
     * @param context The context
     * @return the Timestamp
     */
    public static long getCurrentDayLong(Context context) {

        long[] timestamps = getAvailableDatesTimestamp(context);

        // No days while init finds no events: 0, as for no day
        return timestamps == null ? 0 : timestamps[getCurrentDayIndex()];
    }

    /**
     * Get the current day
     *
     * @param context  the context
     * @return the Date
     */
    public static Date getCurrentDay(Context context) {
        // When the current entry is ALL_DAYS this returns a Date at -1 ms, not a real day.
        return new Date(getCurrentDayLong(context));
    }

    /**
     * Get the available dates.
     *
     * @param context the context
     * @return the value
     */
    public static Date[] getAvailableDates(Context context) {
        if (sAvailableDates == null) {
            init(context, true);
        }

        return sAvailableDates;
    }

    /**
     * Return the total number of days in the festival
     *
     * @return number of days
     */
    public static int totalNumOfDays() {
        // Counts the all-days slot when that option is on.
        return sAvailableDatesTimeStamp == null ? 0 : sAvailableDatesTimeStamp.length;
    }

    /**
     * Get the available dates timestamps
     *
     * @param context the context
     * @return the timestamps
     */
    public static long[] getAvailableDatesTimestamp(Context context) {
        if (sAvailableDatesTimeStamp == null) {
            init(context, true);
        }

        return sAvailableDatesTimeStamp;
    }

    /**
     * Get the selected date.
     *
     * @param context the context
     * @return the selected date
     */
    public static long getSelectedDay(Context context) {
        return getSelectedDay(context, 0);
    }

    /**
     * Get the selected date.
     *
     * @param context the context
     * @param def     default value if none
     * @return the selected date
     */
    public static long getSelectedDay(Context context, long def) {
        // The default is used only when the key exists, which makes it effectively unused; a
        // missing key instead stores and returns the current day (0 and not stored when there
        // are no days).
        long selectedDate = 0;
        Prefs prefs = Prefs.getInstance();
        if (prefs.contains(PREF_SELECTED_DAY)) {
            selectedDate = prefs.get(PREF_SELECTED_DAY, def);
        }
        else {
            selectedDate = getCurrentDayLong(context);
            if (selectedDate != 0) {
                prefs.put(PREF_SELECTED_DAY, selectedDate);
            }
        }
        return selectedDate;
    }

    /**
     * Set the selected date
     *
     * @param context    the context
     * @param dateString the date as string
     * @param dateFormat the date format
     */
    public static void setSelectedDay(Context context, String dateString, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(DateUtil.getFestivalTimeZone());
        try {
            Date date = sdf.parse(dateString);
            // Stored as start of day in the festival time zone so it matches the entries in the
            // available-dates array.
            setSelectedDay(context, DateUtil.midnight(date).getTime());
        }
        catch (ParseException e) {
            Log.e(TAG, "Error parsing date. dateString=" + dateString, e);
        }
    }

    /**
     * Set the selected day
     *
     * @param context the context
     * @param date    the date
     */
    public static void setSelectedDay(Context context, long date) {
        Prefs.getInstance().put(PREF_SELECTED_DAY, date);

        sCurrentDayIndex = getIndexFromTimestamp(date);
    }

    /**
     * Clear the selected date
     *
     * @param context the context
     */
    public static void clearSelectedDay(Context context) {
        Prefs.getInstance().remove(PREF_SELECTED_DAY);

        // force recalculation
        sAvailableDatesTimeStamp = null;
    }

}
