package com.selbero.azimov.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageButton;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjCalendarChanged;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;

public class AgendaUtil {

    /** Reminder button: the "set" icon (and selected state) when the item has a reminder or calendar entry. */
    public static void setReminderIcon(@Nullable AgendaObj agendaObj, @Nullable ImageButton button) {
        if (button == null) {
            return;
        }
        boolean set = agendaObj != null && (agendaObj.hasReminder() || agendaObj.isAddedToCalendar());
        button.setImageResource(set ? R.drawable.agenda_reminder_set : R.drawable.agenda_reminder_add);
        button.setSelected(set);
    }

    /**
     * After another event database is opened, tells every screen showing reminders or calendar
     * state to read it again (the items' times may have changed).
     */
    public static void refreshRemindersAndCalendarItems(Context context) {
        BusProvider.post(new OnAgendaObjReminderChanged(null, true));
        BusProvider.post(new OnAgendaObjCalendarChanged(null, true));
    }
}
