package com.pritelor.analytics.google;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Google Analytics tracker (Play services analytics cannot be had): it keeps the
 * events it is given, in order, instead of sending hits to Google.
 */
public class GoogleAnalyticsService implements AnalyticsManager.AnalyticsService {

    private static final String TAG = GoogleAnalyticsService.class.getName();

    /**
     * Grows by one per event and is never cleared, reset() included.
     */
    private final List<AnalyticEvent> mEvents = new ArrayList<>();
    private boolean mUserIdEnabled;

    @Override
    public synchronized void onAnalyticEvent(AnalyticEvent event) {
        mEvents.add(event);
        Log.d(TAG, "hit: " + event);
    }

    @Override
    public synchronized void setUserIdEnabled(boolean enabled) {
        mUserIdEnabled = enabled;
    }

    /**
     * A new event database may carry another tracking setup; the stand-in has none to rebuild.
     */
    @Override
    public void reset() {
        Log.d(TAG, "reset");
    }
}
