package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;

/**
 * Reminder dialog of one event (argument "event_serial"): sets the event's reminder, or removes
 * the one it has. The reminder is kept in Prefs under Event.PREF_REMINDER + serial, where
 * Event.EventAgenda reads it; OnAgendaObjReminderChanged tells the screens showing it.
 */
public class ReminderDialog_F extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Event event = new Event(getArguments().getLong("event_serial"));
        final Event.EventAgenda agenda = new Event.EventAgenda(event);
        final String key = Event.PREF_REMINDER + event.serial();
        final boolean has = agenda.hasReminder();
        return new AlertDialog.Builder(getActivity())
                .setTitle(event.name())
                .setMessage(Event.getDateTimeFormatted(event.getValue("time_start"), event.getValue("time_stop"),
                        event.getValue("time_display")))
                .setPositiveButton(has ? "Remove reminder" : SEMANTICS.detailEventReminderAdd(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (has) {
                                    Prefs.getInstance().remove(key);
                                } else {
                                    Prefs.getInstance().put(key, event.getValue("time_start"));
                                }
                                BusProvider.post(new OnAgendaObjReminderChanged(agenda, false));
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
