package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;

/**
 * Reminder dialog of one event (argument "event_serial").
 */
public class ReminderDialog_F extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Event event = new Event(getArguments().getLong("event_serial"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(event.name())
                .setPositiveButton(R.string.done, null)
                .create();
    }
}
