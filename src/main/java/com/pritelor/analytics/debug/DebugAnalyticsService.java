/*
 * Keeps no state: each of the three callbacks writes one debug line, and for an event that line
 * holds its category, action and label.
 */
package com.pritelor.analytics.debug;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.core.util.Log;

/**
 * Writes every analytics event to the log; registered only in debug mode or debug builds.
 */
public class DebugAnalyticsService implements AnalyticsManager.AnalyticsService {

    private static final String TAG = DebugAnalyticsService.class.getName();

    @Override
    public void onAnalyticEvent(AnalyticEvent event) {
        // A null category, action or label prints as null.
        Log.d(TAG, "category: " + event.getCategory() + ", action: " + event.getAction()
                + ", label: " + event.getLabel());
    }

    @Override
    public void setUserIdEnabled(boolean enabled) {
        Log.d(TAG, "user id tracking: " + enabled);
    }

    @Override
    public void reset() {
        Log.d(TAG, "reset");
    }
}
