package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.AgendaObj;

/**
 * Bus event: the calendar entry of an agenda item (or of all items) changed.
 */
public class OnAgendaObjCalendarChanged {

    public final AgendaObj mAgendaObj;
    /**
     * True when the calendar entries of all items changed, not only mAgendaObj's.
     */
    public final boolean mAllItems;

    public OnAgendaObjCalendarChanged(AgendaObj agendaObj, boolean allItems) {
        mAgendaObj = agendaObj;
        mAllItems = allItems;
    }
}
