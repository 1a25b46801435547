package com.selbero.azimov.util;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the event database: times are stored in UTC ("yyyy-MM-dd HH:mm:ss" or ISO 8601), and the
 * festival's days are counted in its own time zone (info.timezone when the event database has that
 * column, else the device's) from its midnight hour (R.integer.festival_midnight_hour).
 */
public class DateUtil {

    private static final String TAG = "com.selbero.azimov.util.DateUtil";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static volatile TimeZone sFestivalTimeZone;

    @Nullable
    public static String convertFormat(@Nullable String date, SimpleDateFormat from, SimpleDateFormat to) {
        if (TextUtils.isEmpty(date)) {
            return date;
        }
        try {
            return to.format(from.parse(date));
        } catch (ParseException e) {
            Log.w(TAG, "convertFormat " + date, e);
            return "";
        }
    }

    /** Now, or the debug date and time set on the Debug screen. */
    public static Date currentDateTime() {
        Date debug = Prefs.getInstance().getDebugDateTime();
        return debug != null ? debug : new Date();
    }

    public static TimeZone getFestivalTimeZone() {
        TimeZone tz = sFestivalTimeZone;
        if (tz == null) {
            tz = readFestivalTimeZone();
            sFestivalTimeZone = tz;
        }
        return tz;
    }

    /** Forgets the festival time zone; called when another event database is opened. */
    public static void refreshTimeZoneCache() {
        sFestivalTimeZone = null;
    }

    private static TimeZone readFestivalTimeZone() {
        SqliteDB db = Database.getDB();
        if (SqliteDB.fieldExists(db, "info", "timezone")) {
            Cursor cursor = null;
            try {
                cursor = db.query("SELECT timezone FROM info WHERE serial = ?", new String[]{"1"});
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return TimeZone.getTimeZone(cursor.getString(0));
                }
            } catch (Exception e) {
                Log.w(TAG, "readFestivalTimeZone", e);
            } finally {
                DatabaseUtil.closeCursor(cursor);
            }
        }
        return TimeZone.getDefault();
    }

    /** The hour at which a festival day starts (late-night events count for the day before). */
    public static int getMidnight_hour() {
        return Controller.getContext().getResources().getInteger(R.integer.festival_midnight_hour);
    }

    /** The start (midnight hour) of the festival day of the given date, in the festival time zone. */
    public static Date midnight(Date date) {
        Calendar calendar = Calendar.getInstance(getFestivalTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, getMidnight_hour());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Parses a UTC time, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or ISO 8601 ("T", fraction, "Z"); null if unparsable. */
    @Nullable
    public static Date datetime_from_utc(@Nullable String utc) {
        if (TextUtils.isEmpty(utc)) {
            return null;
        }
        String text = utc.trim().replace('T', ' ');
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        int fraction = text.indexOf('.');
        if (fraction > 0) {
            text = text.substring(0, fraction);
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(UTC);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        Log.w(TAG, "datetime_from_utc: cannot parse " + utc);
        return null;
    }

    /** e.g. "2018-07-05T17:30:00Z" */
    @Nullable
    public static String getDatetimeAsUtcIsoString(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }
}
