package com.pritelor.analytics;

import com.pritelor.analytics.events.AnalyticEvent;

/**
 * Passes events to the registered services, subject to the user's analytics opt-in.
 */
public interface AnalyticsManager {

    /**
     * One collector (Google Analytics, debug log, ...) that the manager hands events to.
     */
    interface AnalyticsService {
        void onAnalyticEvent(AnalyticEvent event);

        void setUserIdEnabled(boolean enabled);

        void reset();
    }

    void register(AnalyticsService service);

    void onAnalyticEvent(AnalyticEvent event);

    boolean isEnabled();

    void enable();

    void disable();

    boolean isUserIdEnabled();

    void setIsUserIdEnabled(boolean enabled);

    /**
     * Called when a new event database is opened.
     */
    void reset();
}
