package com.pritelor.analytics.events;

/**
 * Getters may return null; GenericAnalyticEvent gives a null category for a null nav.
 */
public interface AnalyticEvent {

    /**
     * The page URI or category the event belongs to.
     */
    String getCategory();

    String getAction();

    String getLabel();
}
