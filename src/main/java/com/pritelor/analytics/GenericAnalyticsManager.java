/*
 * Stores the analytics and user-id opt-in flags in their own preferences domain and passes calls
 * on to the registered services in the order they registered. The enabled flag is read on every
 * onAnalyticEvent, so disable takes effect from the next event. The user-id flag is pushed to a
 * service when it registers and to every service whenever it changes.
 */
package com.pritelor.analytics;

import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.core.util.SharedPrefs;
import com.selbero.azimov.Controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every event to the registered services while the user has analytics enabled. The opt-in
 * flags are kept in preferences so they survive restarts.
 */
public class GenericAnalyticsManager implements AnalyticsManager {

    private static final String PREFS_DOMAIN = "::analytics::";
    private static final String ENABLED = "ANALYTICS_ENABLED";
    private static final String USER_ID_ENABLED = "ANALYTICS_USER_ID_ENABLED";

    /**
     * A copy-on-write list, so a service registered while a loop runs is not seen by that loop,
     * and the loop never fails because of the change.
     */
    private final List<AnalyticsService> mServices = new CopyOnWriteArrayList<>();
    private final SharedPrefs mPrefs;

    public GenericAnalyticsManager() {
        mPrefs = new SharedPrefs(Controller.getContext(), PREFS_DOMAIN, false);
    }

    @Override
    public void register(AnalyticsService service) {
        service.setUserIdEnabled(isUserIdEnabled());
        mServices.add(service);
    }

    @Override
    public void onAnalyticEvent(AnalyticEvent event) {
        if (!isEnabled()) {
            return;
        }
        for (AnalyticsService service : mServices) {
            service.onAnalyticEvent(event);
        }
    }

    @Override
    public boolean isEnabled() {
        // Defaults to true, so events flow until disable is called; the user-id flag defaults to
        // false.
        return mPrefs.get(ENABLED, true);
    }

    @Override
    public void enable() {
        mPrefs.put(ENABLED, true);
    }

    @Override
    public void disable() {
        mPrefs.put(ENABLED, false);
    }

    @Override
    public boolean isUserIdEnabled() {
        return mPrefs.get(USER_ID_ENABLED, false);
    }

    @Override
    public void setIsUserIdEnabled(boolean enabled) {
        mPrefs.put(USER_ID_ENABLED, enabled);
        for (AnalyticsService service : mServices) {
            service.setUserIdEnabled(enabled);
        }
    }

    @Override
    public void reset() {
        // Leaves both stored flags as they are.
        for (AnalyticsService service : mServices) {
            service.reset();
        }
    }
}
