package com.pritelor.core.log;

/**
 * Passes the app's log entries on to registered crash trackers.
 */
public interface CrashManager {

    /**
     * A crash reporting back end that receives the app's log lines.
     */
    interface CrashTracker {
        void addLog(LogEntry entry);
    }

    void register(CrashTracker tracker);

    void addLog(LogEntry entry);
}
