package com.selbero.azimov.util;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.selbero.azimov.model.Database;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the deep (in-app) map, read once from the event database table deep_map_settings
 * (name, value) and dropped with {@link #clearInstance()} when another database is opened.
 */
public class DeepMapSettings {

    private static final String TAG = "com.selbero.azimov.util.DeepMapSettings";
    private static final String TABLE = "deep_map_settings";

    private static DeepMapSettings sInstance;

    private final Map<String, String> mValues = new HashMap<>();

    private DeepMapSettings() {
        SqliteDB db = Database.getDB();
        if (!SqliteDB.tableExists(db, TABLE)) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT name, value FROM " + TABLE);
            while (cursor != null && cursor.moveToNext()) {
                mValues.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            Log.w(TAG, "read settings", e);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    public static synchronized DeepMapSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DeepMapSettings();
        }
        return sInstance;
    }

    public static synchronized void clearInstance() {
        sInstance = null;
    }

    @Nullable
    public String get(String name) {
        return mValues.get(name);
    }
}
