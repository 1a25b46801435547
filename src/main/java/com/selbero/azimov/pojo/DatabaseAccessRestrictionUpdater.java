/*
 * Builds the Allowed table inside the open event database so that lists can hide rows the current
 * attendee may not see. resetTable decides whether a rebuild is needed. It then, in one
 * transaction, creates or clears the table and lets fill add one row per serial for each table in
 * TYPES. fill marks every row visible when its table has no access_restriction column, and
 * otherwise asks Restrictions row by row.
 */
package com.selbero.azimov.pojo;

import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fills the event-database table Allowed (id, type, allowed): one row per event, venue, index item
 * and attendee, allowed = visible unless the row's access_restriction is not granted to the
 * current attendee. Lists join on it to hide what the attendee may not see.
 */
public class DatabaseAccessRestrictionUpdater {

    private static final String TAG = "com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater";

    public static final String TABLE = "Allowed";

    /** DataObject type -> table. */
    private static final String[][] TYPES = {
            {"event", "event"}, {"venue", "venue"}, {"index", "index_item"}, {"attendee", "attendee"}};

    /**
     * @param force rebuild even if the table is already filled (a new database, or new rights)
     */
    public void resetTable(boolean force) {
        SqliteDB db = Database.getDB();
        // With no event database open there is nothing to build.
        if (db == null || db.getSQLiteDatabase() == null) {
            return;
        }
        SQLiteDatabase sql = db.getSQLiteDatabase();
        try {
            boolean exists = SqliteDB.tableExists(db, TABLE);
            // A filled table is kept unless force is set; a missing or empty one is always built.
            if (exists && !force && !isEmpty(db)) {
                return;
            }
            sql.beginTransaction();
            try {
                sql.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                        + " (id INTEGER, type TEXT, allowed INTEGER, PRIMARY KEY (id, type))");
                // Old rows are dropped before filling, so rights taken away since the last build
                // do not linger.
                sql.execSQL("DELETE FROM " + TABLE);
                for (String[] type : TYPES) {
                    fill(db, sql, type[0], type[1]);
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "resetTable", e);
        }
    }

    private boolean isEmpty(SqliteDB db) {
        Cursor c = db.query("SELECT 1 FROM " + TABLE + " LIMIT 1");
        try {
            // A null cursor counts as empty, which leads to a rebuild.
            return c == null || !c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void fill(SqliteDB db, SQLiteDatabase sql, String type, String table) {
        // A table missing from this database adds no rows for its type.
        if (!SqliteDB.tableExists(db, table)) {
            return;
        }
        String visible = String.valueOf(DataObjectStatus.visible.getColumnValue());
        if (!SqliteDB.fieldExists(db, table, "access_restriction")) {
            // Without the column, every serial is copied as visible in a single INSERT ... SELECT.
            sql.execSQL("INSERT OR REPLACE INTO " + TABLE + " (id, type, allowed) SELECT serial, ?, ? FROM " + table,
                    new Object[]{type, visible});
            return;
        }
        Restrictions restrictions = Restrictions.getInstance();
        Cursor c = db.query("SELECT serial, access_restriction FROM " + table);
        try {
            while (c != null && c.moveToNext()) {
                boolean allowed = restrictions.isAllowed(Controller.getContext(), c.getString(1));
                DataObjectStatus status = allowed ? DataObjectStatus.visible : DataObjectStatus.invisible;
                // The key (id, type) means a serial repeated within one table keeps only its last
                // row.
                sql.execSQL("INSERT OR REPLACE INTO " + TABLE + " (id, type, allowed) VALUES (?, ?, ?)",
                        new Object[]{c.getLong(0), type, status.getColumnValue()});
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
