package com.selbero.azimov.interfaces;

/**
 * An item that can be put in the calendar and get a reminder
 */
public interface AgendaObj {

    /**
     * Serial the reminder and calendar entry are kept under.
     */
    long getAgendaSerial();

    boolean hasReminder();

    boolean isAddedToCalendar();
}
