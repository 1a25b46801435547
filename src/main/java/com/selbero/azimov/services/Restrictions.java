/*
 * Decides what the current attendee may do, using the comma-separated permission list stored in
 * the external Sync prefs under AttendeeApi.EXT_PERMISSIONS. Nothing is allowed while the attendee
 * is logged out, and logged_in itself needs only a login.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Access rights of the current attendee: the permissions the server granted at login.
 */
public class Restrictions {

    private static final Restrictions sInstance = new Restrictions();

    public enum Permission {
        attendee_list,
        direct_message,
        email,
        logged_in
    }

    public static Restrictions getInstance() {
        return sInstance;
    }

    public boolean isAllowed(Permission permission) {
        if (!AttendeeApi.getInstance().isLoggedIn()) {
            return false;
        }
        // The enum constant's name is compared with the stored strings, so the two must match
        // exactly.
        return permission == Permission.logged_in || getGranted().contains(permission.name());
    }

    /**
     * @param restriction comma separated permissions that are all required (e.g. "logged_in,attendee_list")
     */
    public boolean isAllowed(Context context, String restriction) {
        // A null or empty restriction demands nothing and passes even when the attendee is logged
        // out.
        if (TextUtils.isEmpty(restriction)) {
            return true;
        }
        // Example: "logged_in, attendee_list" passes only when the attendee is logged in and
        // "attendee_list" is granted; blank items, as in "a,,b", are skipped.
        for (String required : restriction.split(",")) {
            String name = required.trim();
            if (name.isEmpty()) {
                continue;
            }
            // Names that are not enum constants are also checked against the granted list.
            boolean allowed = Permission.logged_in.name().equals(name)
                    ? AttendeeApi.getInstance().isLoggedIn()
                    : AttendeeApi.getInstance().isLoggedIn() && getGranted().contains(name);
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /** The granted permissions (the attendee's roles), comma separated. */
    public String getGrantedPermissions() {
        return Sync.getExtPreferences().get(AttendeeApi.EXT_PERMISSIONS, "");
    }

    private Set<String> getGranted() {
        String granted = Sync.getExtPreferences().get(AttendeeApi.EXT_PERMISSIONS, "");
        // Items are not trimmed, so stored names must have no spaces around the commas to match.
        return new HashSet<>(Arrays.asList(granted.split(",")));
    }
}
