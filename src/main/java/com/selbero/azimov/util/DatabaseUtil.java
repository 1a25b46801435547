package com.selbero.azimov.util;

import android.database.Cursor;
import android.support.annotation.Nullable;

import net.sqlcipher.database.SQLiteDatabase;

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
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                    new String[]{table});
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "tableExists " + table, e);
            return false;
        } finally {
            closeCursor(cursor);
        }
    }
}
