/*
 * Holds database helpers. Two tolerate null: an open check and a cursor closer. tableExists looks
 * up a name in sqlite_master, and readPairs loads a two-column table of the open event database
 * into a map.
 */
package com.selbero.azimov.util;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.selbero.azimov.model.Database;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class DatabaseUtil {

    private static final String TAG = "com.selbero.azimov.util.DatabaseUtil";

    public static boolean isDatabaseOpen(@Nullable SQLiteDatabase db) {
        return db != null && db.isOpen();
    }

    public static void closeCursor(@Nullable Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean tableExists(@Nullable SQLiteDatabase db, String table) {
        if (!isDatabaseOpen(db)) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The name is bound as a parameter and compared with NOCASE, because SQLite table
            // names ignore case.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                    new String[]{table});
            // moveToFirst is true exactly when at least one table of that name exists.
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "tableExists " + table, e);
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Rows (keyColumn, value) of a table of the open event database; empty if the table is missing,
     * and what was read so far if reading fails (logged under tag).
     */
    public static Map<String, String> readPairs(String table, String keyColumn, String tag) {
        Map<String, String> values = new HashMap<>();
        Cursor c = null;
        try {
            SqliteDB db = Database.getDB();
            if (SqliteDB.tableExists(db, table)) {
                // The table must have a column named value; if it doesn't, the query throws and
                // the map comes back empty.
                c = db.query("SELECT " + keyColumn + ", value FROM " + table);
                while (c != null && c.moveToNext()) {
                    // If a key appears in several rows, the last row read wins.
                    values.put(c.getString(0), c.getString(1));
                }
            }
        } catch (Exception e) {
            Log.e(tag, "reading " + table, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return values;
    }
}
