package com.selbero.azimov.util;

import android.support.annotation.Nullable;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.AttendeeApi;

public class SectionUtil {

    /** True when the object is the attendee profile of the signed-in user. */
    public static boolean isAttendeeSignedInUser(@Nullable DataObject object) {
        // Null and non-attendee objects are never the user.
        if (object == null || !object.isType("attendee")) {
            return false;
        }
        AttendeeApi api = AttendeeApi.getInstance();
        // When no one is logged in, the result is false whatever the ids are.
        return api.isLoggedIn() && object.serial() == api.getCurrentAttendeeId();
    }
}
