package com.selbero.azimov.pojo;

import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.FavoriteListItem;
import com.selbero.azimov.model.Meeting;

/**
 * A meeting shown as a row of the favorites list.
 */
public class MeetingFavoriteListItem implements FavoriteListItem {

    private final Meeting mMeeting;
    private final FragmentActivity mActivity;

    /**
     * Keeps the meeting and the activity hosting the list exactly as given; neither is checked for
     * null.
     */
    public MeetingFavoriteListItem(Meeting meeting, FragmentActivity activity) {
        mMeeting = meeting;
        mActivity = activity;
    }
}
