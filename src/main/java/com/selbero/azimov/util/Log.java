/*
 * Routes app log calls to Android logcat and to the crash manager's log buffer, gated by
 * isLogsEnabled. That gate is closed in unit-test mode, and otherwise opens when the logs_enabled
 * resource is true or the build is a debug build. The e, w, i and d paths record a LogEntry
 * whenever the gate is open. The i and d paths write to logcat only in debug builds, while v and
 * dev write only to logcat. Error paths and expired xpire checks end in debugBreak.
 * infoWithHockeyApp skips the gate entirely.
 */
package com.selbero.azimov.util;

import android.content.Context;

import com.pritelor.core.log.LogEntry;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    private static boolean sUnitTestMode = false;

    public static void setUnitTestMode(boolean mode) {
        sUnitTestMode = mode;
    }

    // call to debug break if we are in the debugger
    // NOTE: set a breakpoint on this function to use it
    public static void debugBreak() {
        try {
            // The exception is caught at once, so outside a debugger this call has no effect
            // beyond allocating it.
            throw new DebugBreakException();
        }
        catch (DebugBreakException e) {
        }
    }

    private static class DebugBreakException extends Exception { };

    private static boolean isLogsEnabled() {

        if (sUnitTestMode) {
            return false;
        }

        // Stays false if the context or resource lookup throws; a debug build still turns logging
        // on.
        boolean enableLogs = false;
        try {
            Context context = Controller.getContext();
            enableLogs = context.getResources().getBoolean(R.bool.logs_enabled);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // enable logs for debug builds
        return enableLogs || Util.isDebugBuild();
    }

    // ----------------------------------

    public static void e(Object tag, String msg) {
        // The tag becomes the class name of the passed object, not its toString.
        if (isLogsEnabled())
            e(Controller.getContext(), tag.getClass().getName(), msg, null);
    }

    public static void e(String tag, String msg) {
        if (isLogsEnabled())
            e(Controller.getContext(), tag, msg, null);
    }

    public static void e(Object tag, String msg, Throwable e) {
        if (isLogsEnabled())
            e(tag.getClass().getName(), msg, e);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (isLogsEnabled()) {
            if (e != null) {
                // The exception text is appended with no separator, e.g. "Failed" and
                // "java.io.IOException: x" give "Failedjava.io.IOException: x"; the throwable is
                // also passed on for the stack trace.
                msg = msg.concat(e.toString());
            }

            e(Controller.getContext(), tag, msg, e);
        }
    }

    private static void e(Context context, String tag, String msg, Throwable t) {
        // The public overloads already checked the gate, so it is evaluated again here, including
        // the resource lookup.
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (t != null) {
                android.util.Log.e(tag, msg, t);
            }
            else {
                android.util.Log.e(tag, msg);
            }

            // Errors reach the crash log in release builds too, as long as the gate is open.
            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.ERROR, msg, tag, t));

            // break into the debugger if we are in one
            debugBreak();
        }
    }

    // ---------------------

    public static void i(String tag, String msg) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            // Release builds skip logcat but still record the entry below.
            if (Util.isDebugBuild()) {
                android.util.Log.i(tag, msg);
            }

            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.INFO, msg, tag));
        }
    }

    public static void v(String tag, String msg) {
        // Verbose output never goes to the crash log, only to logcat in debug builds.
        if (isLogsEnabled() && Util.isDebugBuild()) {
            if (tag == null) {
                tag = "NO_TAG";
            }

            if (msg == null) {
                msg = "NULL";
            }
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * No isLogsEnabled check, so this records even in unit-test mode. The tag comes from the
     * object's toString, unlike e(Object), which uses the class name.
     */
    public static void infoWithHockeyApp(Object object, String msg) {
        if (msg == null) {
            msg = "NULL";
        }
        String tag;
        if (object == null) {
            tag = "NO_TAG";
        }
        else {
            tag = object.toString();
        }

        if (Util.isDebugBuild()) {
            android.util.Log.i(tag, msg);
        }

        Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.INFO, msg, tag));
    }

    // ----------------------
    public static void w(String tag, String msg, Throwable t) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (t != null) {
                android.util.Log.w(tag, msg, t);
            }
            else {
                android.util.Log.w(tag, msg);
            }

            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.WARNING, msg, tag, t));
        }
    }

    public static void w(String tag, String msg) {
        if (isLogsEnabled()) {
            w(tag, msg, null);
        }
    }

    // ----------------------

    public static void d(Object object, String msg) {
        // A null object yields an empty tag, not "NO_TAG", because the empty string is not null.
        d((object == null ? "" : object.getClass().getSimpleName()), msg);
    }

    public static void d(String tag, String msg) {
        if (isLogsEnabled()) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (Util.isDebugBuild()) {
                android.util.Log.d(tag, msg);
            }

            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.DEBUG, msg, tag));
        }
    }

    /**
     * Unlike d, there is no null substitution and no crash-log entry.
     */
    public static void dev(String tag, String msg) {
        if (isLogsEnabled() && Util.isDebugBuild()) {
            android.util.Log.d(tag, msg);
        }
    }

    // ----------------------

    private final static SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static void xpire(Object tag, String xpireDate, String errorMsg) {
        if (isLogsEnabled()) {
            xpire(tag.getClass().getName(), xpireDate, errorMsg);
        }
    }

    public static void xpire(String tag, String xpireDate, String errorMsg) {
        if (isLogsEnabled()) {
            try {
                // Parses to midnight of that day in the default time zone. Text that does not
                // match throws ParseException, which the catch below reports.
                Date d = XPIRE_DATE_FORMAT.parse(xpireDate);
                if (d == null) {
                    e(tag, "Badly formatted date string (yyyy-MM-dd): " + xpireDate);
                }
                else {
                    Date nowDate = new Date();
                    // The message fires on every call once the current time is past that midnight,
                    // and it goes to logcat only.
                    if (nowDate.after(d)) {
                        android.util.Log.d(tag, errorMsg);

                        // break into the debugger if we are in one
                        debugBreak();
                    }
                }
            }
            catch (ParseException e) {
                e(Log.class.getName(), "Badly formatted date string (yyyy-MM-dd): " + xpireDate, e);
            }
        }
    }

}
