package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.AgendaObj;

/**
 * Bus event: the reminder of an agenda item (or of all items) changed.
 */
public class OnAgendaObjReminderChanged {

    public final AgendaObj mAgendaObj;
    /**
     * True when the reminders of all items changed, not only mAgendaObj's.
     */
    public final boolean mAllEvents;

    public OnAgendaObjReminderChanged(AgendaObj agendaObj, boolean allEvents) {
        mAgendaObj = agendaObj;
        mAllEvents = allEvents;
    }
}
