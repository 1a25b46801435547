package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The user's favorites (events, venues, ...) in the user database: the stored status
 * (Favorite.UNFAVORITE 0 / Favorite.FAVORITE 1) of each item by type and serial. Kept across event
 * database updates.
 */
public class FavoriteStore {

    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS favorites (type TEXT NOT NULL, "
            + "serial INTEGER NOT NULL, status INTEGER NOT NULL, PRIMARY KEY (type, serial))";

    /**
     * Set once per process. The CREATE runs on first access only, and IF NOT EXISTS keeps an
     * existing table.
     */
    private static boolean sTableCreated;

    private static SQLiteDatabase db() {
        SQLiteDatabase db = UserData.getInstance().getdb();
        if (!sTableCreated) {
            db.execSQL(CREATE_TABLE);
            sTableCreated = true;
        }
        return db;
    }

    /**
     * @return the stored status of the item, Favorite.UNFAVORITE when none is stored
     */
    public static synchronized int getStatus(DataObject dataObject) {
        Cursor c = db().rawQuery("SELECT status FROM favorites WHERE type = ? AND serial = ?",
                new String[]{dataObject.getType(), String.valueOf(dataObject.serial())});
        try {
            // No row means the status was never set, so the item reads as unfavorited.
            return c.moveToFirst() ? c.getInt(0) : Favorite.UNFAVORITE;
        } finally {
            c.close();
        }
    }

    public static synchronized void setStatus(DataObject dataObject, int status) {
        // The (type, serial) primary key makes this an upsert: one row per item, and the last
        // status wins.
        db().execSQL("INSERT OR REPLACE INTO favorites (type, serial, status) VALUES (?, ?, ?)",
                new Object[]{dataObject.getType(), dataObject.serial(), status});
    }

    /**
     * @return the serials of the favorited items of the type, as text
     */
    public static synchronized List<String> getFavoritedSerials(String type) {
        // Items set back to UNFAVORITE keep their row but are left out here.
        Cursor c = db().rawQuery("SELECT serial FROM favorites WHERE type = ? AND status = ?",
                new String[]{type, String.valueOf(Favorite.FAVORITE)});
        List<String> serials = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                serials.add(c.getString(0));
            }
            return serials;
        } finally {
            c.close();
        }
    }
}
