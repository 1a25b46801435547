/*
 * Keeps one database handle and forwards queries, statements and transactions to it. While nothing
 * is open, the query methods return null and the rest do nothing. The static helpers accept a null
 * wrapper and answer false.
 */
package com.selbero.azimov.util;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * Wrapper around one SQLCipher database file (the event database). The event database is opened
 * without a key.
 */
public class SqliteDB {

    private static final String TAG = "com.selbero.azimov.util.SqliteDB";

    @Nullable
    private SQLiteDatabase mDb;

    public void open(File file) {
        // nothing else loads the SQLCipher libraries before the first open
        SQLiteDatabase.loadLibs(Controller.getContext());
        // OPEN_READWRITE opens an existing file only and does not create a missing one.
        mDb = SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
        Log.d(TAG, "opened " + file.getPath());
    }

    public void close() {
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
        // Cleared even when the handle had already closed itself, so every later call sees the
        // closed state.
        mDb = null;
    }

    @Nullable
    public SQLiteDatabase getSQLiteDatabase() {
        return mDb;
    }

    /** Null when the database is not open. */
    @Nullable
    public Cursor query(String sql) {
        return query(sql, null);
    }

    @Nullable
    public Cursor query(String sql, String[] args) {
        if (mDb == null) {
            return null;
        }
        // A null args array is accepted when the SQL has no "?" marks.
        return mDb.rawQuery(sql, args);
    }

    @Nullable
    public Cursor query(SqlQuery query) {
        return query(query.getSql(), query.getSqlArgs());
    }

    public void execSQL(String sql) {
        if (mDb != null) {
            mDb.execSQL(sql);
        }
    }

    /**
     * Callers pair this with setTransactionSuccessful and endTransaction; ending a transaction
     * without marking it successful rolls it back.
     */
    public void beginTransaction() {
        if (mDb != null) {
            mDb.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (mDb != null) {
            mDb.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (mDb != null) {
            mDb.endTransaction();
        }
    }

    public static boolean tableExists(@Nullable SqliteDB db, String table) {
        return db != null && DatabaseUtil.tableExists(db.getSQLiteDatabase(), table);
    }

    public static boolean fieldExists(@Nullable SqliteDB db, String table, String field) {
        if (db == null || !DatabaseUtil.isDatabaseOpen(db.getSQLiteDatabase())) {
            return false;
        }
        Cursor cursor = null;
        try {
            // table names cannot be bound as parameters; PRAGMA lists one row per column
            cursor = db.query("PRAGMA table_info(" + table + ")");
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Column names are compared without regard to case, as SQLite does.
                if (field.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "fieldExists " + table + "." + field, e);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return false;
    }
}
