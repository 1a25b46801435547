/*
 * Holds the activity, the event id and the result listener for a seat request on one event;
 * OnSeatsResultsListener declares no methods.
 */
package com.selbero.azimov.services;

import android.app.Activity;

/**
 * Seat availability request for an event (made by Product.getSeatRequest).
 */
public class GetSeatsRequest {

    public interface OnSeatsResultsListener {
    }

    private final Activity mActivity;
    private final String mEventId;
    private final OnSeatsResultsListener mListener;

    public GetSeatsRequest(Activity activity, String eventId, OnSeatsResultsListener listener) {
        mActivity = activity;
        mEventId = eventId;
        mListener = listener;
    }
}
