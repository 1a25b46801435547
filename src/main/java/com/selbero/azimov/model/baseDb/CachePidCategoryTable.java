/*
 * Keeps the category list of the multi-event catalog in the shared cache database as rows of id,
 * name, list position and the category's raw JSON. The table lives in cache.db next to the pid
 * table, and CachePidTable's helper creates both when the file is first made.
 */
package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event categories of the multi-event catalog, cached in the app's cache database: one row
 * per category, with its JSON.
 */
public class CachePidCategoryTable {

    public static final String TABLE = "pid_category_cache";

    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (id TEXT, name TEXT, sort_order INTEGER, json TEXT)";

    private static CachePidCategoryTable sInstance;

    /**
     * Helper shared with CachePidTable, so both tables use one open cache.db.
     */
    private final CachePidTable.CacheDb mDb;

    private CachePidCategoryTable(Context context) {
        mDb = CachePidTable.CacheDb.getInstance(context);
    }

    public static synchronized CachePidCategoryTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CachePidCategoryTable(context);
        }
        return sInstance;
    }

    public void deleteCategories() {
        mDb.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Adds each category object ({"id":..,"name":..}) of the array, in order; null adds none.
     */
    public void addCategories(JSONArray categories) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.beginTransaction();
        try {
            // sort_order takes the array index, which also counts entries that are not objects, so
            // [obj, 7, obj] stores positions 0 and 2. Rows are only appended here; clearing old
            // ones is deleteCategories' job.
            for (int i = 0; categories != null && i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) {
                    continue;
                }
                ContentValues v = new ContentValues();
                // A missing id or name is stored as the default that optString returns instead of
                // failing the insert.
                v.put("id", category.optString("id"));
                v.put("name", category.optString("name"));
                v.put("sort_order", i);
                v.put("json", category.toString());
                db.insert(TABLE, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
