package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation with one attendee; shows the title of its Nav.
 */
public class DirectMessageConversation_Fragment extends AzimovFragmentImpl {

    /** Nav argument holding the attendee id of the conversation. */
    public static final String ARG_ATTENDEE_ID = "attendee_id";

    /**
     * Opens the conversation with the given attendee.
     */
    public static void launch(int attendeeId) {
        Nav nav = Nav.byClassName(DirectMessageConversation_Fragment.class.getName());
        try {
            nav.addArgsFromJson(new JSONObject().put(ARG_ATTENDEE_ID, attendeeId));
        } catch (JSONException e) {
            Log.e(DirectMessageConversation_Fragment.class.getName(), "launch", e);
        }
        ReplaceInfoUtil.post(nav);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_plain, container, false);
        view.setText(getTitle());
        return view;
    }
}
