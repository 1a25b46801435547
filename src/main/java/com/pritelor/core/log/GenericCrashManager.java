/*
 * Fans each log entry out to the registered crash trackers in registration order.
 */
package com.pritelor.core.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every log entry to all registered crash trackers.
 */
public class GenericCrashManager implements CrashManager {

    /**
     * Copy-on-write lets register run during the loop in addLog; a tracker registered twice gets
     * every entry twice.
     */
    private final List<CrashTracker> mTrackers = new CopyOnWriteArrayList<>();

    @Override
    public void register(CrashTracker tracker) {
        mTrackers.add(tracker);
    }

    @Override
    public void addLog(LogEntry entry) {
        for (CrashTracker tracker : mTrackers) {
            tracker.addLog(entry);
        }
    }
}
