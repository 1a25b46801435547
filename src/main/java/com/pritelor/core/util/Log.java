/*
 * Wraps android.util.Log with tags derived from objects, null-safe messages and a global switch
 * read from a boolean resource. Error, warning, info and debug calls also record a LogEntry with
 * the product's crash manager, so those lines can later appear in crash reports. Info and debug
 * reach logcat only in debug builds. Verbose goes only to logcat, and also only in debug builds.
 * Logging is on until initialize applies the resource value.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.log.LogEntry;
import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("unused")
public class Log {
    private final static boolean CHECK_EXPIRY = false;
    private final static String TAG = "eb.Log";
    /**
     * Index in a stack trace where the caller of a Log method is expected, fixed once by the
     * static block.
     */
    private static final int CLIENT_CODE_STACK_INDEX;
    private static boolean sEnabled = true;
    public static final SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    static {
        // Get the stack trace.
        StackTraceElement[] stack = Thread.currentThread ().getStackTrace ();
        // Stays 0 if no frame of this class is found in the initializer's stack.
        int found = 0;

        // Search back to find the log method, then get the 'caller' of
        // that.
        for (int i = 0; i < stack.length; i++) {
            // Matches by full class name, and the next frame is taken as the caller. For example,
            // frames [getStackTrace, Log.<clinit>, caller] match at 1, giving index 2.
            if (stack[i].getClassName().equals(Log.class.getName())) {
                found = i + 1;
                break;
            }
        }

        CLIENT_CODE_STACK_INDEX = found;
    }

    public static void initialize(Context context) {
        // Overrides the default true. When the resource is false, every level below skips both
        // logcat and crash-log recording.
        sEnabled = context.getResources().getBoolean(R.bool.logs_enabled);
    }

    @NonNull
    private static String tagFromObject(@Nullable Object object) {
        // For example, a MainActivity instance gives "eb.MainActivity", and null gives "eb.NULL".
        return "eb." + (object == null ? "NULL" : object.getClass().getSimpleName());
    }

    public static void e(@Nullable Object tag, @Nullable String msg) {
        e(tagFromObject(tag), msg, null);
    }

    public static void e(@Nullable String tag, @Nullable String msg) {
        e(tag, msg, null);
    }

    public static void e(@Nullable Object tag, @Nullable String msg, @Nullable Throwable t) {
        e(tagFromObject(tag), msg, t);
    }

    public static void e(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        if (t != null) {
            // The stack trace is printed whenever a throwable is given, even when logging is
            // disabled.
            t.printStackTrace();
        }
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }
            if (tag == null) {
                tag = "NO_TAG";
            }
            if (t != null) {
                android.util.Log.e(tag, msg, t);
            } else {
                android.util.Log.e(tag, msg);
            }
            // Uses the substituted "NULL" and "NO_TAG" values, so the recorded entry carries the
            // same text as the logcat line.
            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.ERROR, msg, tag, t));
        }
    }

    public static void w(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }
            if (tag == null) {
                tag = "NO_TAG";
            }
            if (t != null) {
                android.util.Log.w(tag, msg, t);
            } else {
                android.util.Log.w(tag, msg);
            }
            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.WARNING, msg, tag, t));
        }
    }

    public static void w(@Nullable Object tag, @Nullable String msg) {
        w(tagFromObject(tag), msg, null);
    }

    public static void w(@Nullable String tag, @Nullable String msg) {
        w(tag, msg, null);
    }

    public static void w(@Nullable Object tag, @Nullable String msg,@Nullable Throwable t) {
        w(tagFromObject(tag), msg, t);
    }

    public static void i(@Nullable Object tag, @Nullable String msg) {
        i(tagFromObject(tag), msg);
    }

    public static void i(@Nullable String tag, @Nullable String msg) {
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }
            if (tag == null) {
                tag = "NO_TAG";
            }
            // Outside debug builds the line goes only to the crash manager's record.
            if (Util.isDebugBuild()) {
                android.util.Log.i(tag, msg);
            }
            Product.getInstance().getCrashManager().addLog(new LogEntry(LogEntry.INFO, msg, tag));
        }
    }

    public static void d(@Nullable Object tag, @Nullable String msg) {
        d(tagFromObject(tag), msg);
    }

    public static void d(@Nullable String tag, @Nullable String msg) {
        if (sEnabled) {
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

    public static void v(@Nullable Object tag, @Nullable String msg) {
        v(tagFromObject(tag), msg);
    }

    public static void v(@Nullable String tag, @Nullable String msg) {
        // Unlike the other levels, verbose lines are not recorded with the crash manager and get
        // no null substitution.
        if (sEnabled && Util.isDebugBuild()) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void xpire(@Nullable Object tag, @Nullable String expiry, @Nullable String msg) {
        // Here the tag is the full class name, not the "eb."-prefixed simple name used by the
        // other Object overloads.
        xpire(tag == null ? null : tag.getClass().getName(), expiry, msg);
    }

    public static void xpire(@Nullable String tag, @Nullable String expiry, @Nullable String message) {
        if (sEnabled) {
        }
    }

    /**
     * @return the name of the method found at the client code stack index,
     * else the name of the very first method in the stack trace, else
     * "can't read method".
     */
    @NonNull
    public static String currentMethodName() {
        StackTraceElement[] stack = Thread.currentThread ().getStackTrace ();
        // The index was fixed from the static initializer's stack depth and is applied to this
        // method's own stack unchanged. A trace shorter than the index falls back to the first
        // frame, and an empty trace gives a fixed text.
        return stack.length > CLIENT_CODE_STACK_INDEX
            ? stack[CLIENT_CODE_STACK_INDEX].getMethodName()
            : stack.length > 0
                ? stack[0].getMethodName()
                    : "can't read method";
    }

}
