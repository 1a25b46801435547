/*
 * Labels a message date relative to now in the device's time zone and formats. Now comes from
 * DateUtil.currentDateTime, so a debug date moves every boundary, and a null date gives "".
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date of a direct message in the inbox: the time for today, "Yesterday", the weekday within the
 * last week, else the short date.
 */
public class DirectMessageDateFormater {

    public String format(@Nullable Date date, Context context) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        now.setTime(DateUtil.currentDateTime());
        Calendar then = Calendar.getInstance();
        then.setTime(date);

        // isToday checks the real clock, while sameDay checks the debug-aware now; a match on
        // either shows the time.
        if (DateUtils.isToday(date.getTime()) || sameDay(now, then)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(yesterday, then)) {
            // At DAY_IN_MILLIS resolution this returns the localized word for yesterday.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTimeInMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        Calendar weekAgo = (Calendar) now.clone();
        // The lower bound is six days back at the same hour. With now Monday 10:00, a message from
        // the previous Tuesday at 09:00 falls outside it and gets the short date. Future dates
        // fail before(now) and also get the short date.
        weekAgo.add(Calendar.DAY_OF_YEAR, -6);
        if (then.after(weekAgo) && then.before(now)) {
            return DateFormat.format("EEEE", date).toString();
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Both year and day of year must match, so 31 December and 1 January count as different days.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
