package com.selbero.azimov.model.userData;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.AgendaUtil;

/**
 * The user's favorite events and their reminders.
 */
public class EventFavorites {

    /**
     * Alarms do not survive a reboot: after a fresh boot the reminders and calendar entries of the
     * favorites are set again.
     */
    public static void addRemindersOnFreshStart() {
        // Uses the app context, so no activity needs to be open when this runs.
        AgendaUtil.refreshRemindersAndCalendarItems(Controller.getContext());
    }
}
