package com.selbero.azimov.model;

import android.text.TextUtils;

import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * An attendee row.
 */
public class Attendee extends DataObject {

    public Attendee(long serial) {
        // Table and type are both "attendee".
        super("attendee", "attendee", serial);
    }

    /** First and last name; falls back to the name column. */
    @Override
    public String name() {
        final String first = getValue("first_name");
        final String last = getValue("last_name");
        // Falls back to the name column only when both parts are null or empty.
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            return super.name();
        }
        // A missing part adds no stray space: a first name alone comes back as just that name.
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    /** Opens the detail page of the attendee with this serial. */
    public static void launchDetailsPageFromAttendeeSerial(long serial) {
        ReplaceInfoUtil.post(new Attendee(serial));
    }
}
