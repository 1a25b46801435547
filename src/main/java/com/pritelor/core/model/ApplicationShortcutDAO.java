/*
 * Queries the navigation table of the given database for up to four shortcut rows.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the launcher shortcuts of an event database: its first Android navigation items.
 */
public class ApplicationShortcutDAO {

    /** Launchers show at most four shortcuts per app. */
    private static final int MAX_SHORTCUTS = 4;

    private final SqliteDB mDb;

    public ApplicationShortcutDAO(SqliteDB db) {
        mDb = db;
    }

    public List<Shortcut> getShortcuts() {
        List<Shortcut> shortcuts = new ArrayList<>();
        // Without a database the result is an empty list, not null.
        if (mDb == null) {
            return shortcuts;
        }
        // Takes rows whose device is 'all' or contains 'android', compared case-insensitively, in
        // sort_order; the limit is bound as a text parameter.
        Cursor cursor = mDb.query("SELECT serial, title FROM navigation"
                + " WHERE LOWER(device) = 'all' OR LOWER(device) LIKE '%android%'"
                + " ORDER BY sort_order LIMIT ?", new String[]{String.valueOf(MAX_SHORTCUTS)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Untitled rows are dropped after the LIMIT, so fewer than four shortcuts can come
                // back even when more rows qualify.
                if (!TextUtils.isEmpty(cursor.getString(1))) {
                    shortcuts.add(new Shortcut(cursor.getInt(0), cursor.getString(1)));
                }
            }
            cursor.close();
        }
        return shortcuts;
    }

    public static class Shortcut {
        public final int serial;
        public final String title;

        Shortcut(int serial, String title) {
            this.serial = serial;
            this.title = title;
        }
    }
}
