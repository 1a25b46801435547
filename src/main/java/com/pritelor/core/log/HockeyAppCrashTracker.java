package com.pritelor.core.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.R;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;

/**
 * Registers the HockeyApp crash reporter and keeps the most recent log lines for the crash
 * description (see HockeyAppCrashListener). Built in Product's constructor, so it must not log
 * through the app's Log classes, which call back into Product.
 */
public class HockeyAppCrashTracker implements com.pritelor.core.log.CrashManager.CrashTracker {

    private static final String TAG = HockeyAppCrashTracker.class.getName();
    private static final int MAX_LINES = 200;
    /**
     * Indexed by LogEntry.level: 0 is V, 3 is W, 4 is E.
     */
    private static final String LEVELS = "VDIWE";

    private final ArrayDeque<String> mLines = new ArrayDeque<>();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public HockeyAppCrashTracker(Context context) {
        // An empty App ID means crash reporting is not set up for this build.
        String appId = context.getString(R.string.hockeyapp_app_id);
        if (TextUtils.isEmpty(appId)) {
            Log.i(TAG, "No HockeyApp App ID, crash reporting not registered");
        } else {
            CrashManager.register(context, appId, new HockeyAppCrashListener(context, this));
        }
    }

    @Override
    public void addLog(LogEntry entry) {
        // Levels outside 0 to 4 print as '?'.
        char level = entry.level >= 0 && entry.level < LEVELS.length() ? LEVELS.charAt(entry.level) : '?';
        String text = " " + level + "/" + entry.tag + ": " + entry.message
                + (entry.throwable != null ? " (" + entry.throwable + ")" : "");
        // The lock also covers mDateFormat, since SimpleDateFormat must not be used by two threads
        // at once.
        synchronized (mLines) {
            // Ring buffer: the 201st line drops the oldest, so at most MAX_LINES are kept.
            if (mLines.size() == MAX_LINES) {
                mLines.removeFirst();
            }
            mLines.addLast(mDateFormat.format(entry.date) + text);
        }
    }

    /**
     * @return The buffered lines, oldest first, one per line.
     */
    public String getLogs() {
        synchronized (mLines) {
            return TextUtils.join("\n", mLines);
        }
    }
}
