// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android 3.x), which needs its
// native libraries and cannot be had here. Every call is handed on to
// android.database.sqlite.SQLiteDatabase (the platform SQLite, which Robolectric runs). loadLibs is
// a no-op. The platform SQLite has no encryption, so a password argument is ignored and the files
// are plain SQLite. Platform SQL errors are rethrown as net.sqlcipher.database.SQLiteException, so
// the app's catches of net.sqlcipher.SQLException keep working.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.SQLException;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** Unused by the stand-in (cursors are always the platform ones); kept for the call shape. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static void loadLibs(Context context) {
        // nothing to load: the platform SQLite is used
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            // Since the password goes unused, a wrong password never fails here and the file is
            // opened as plain SQLite, whereas SQLCipher throws when it cannot decrypt the file
            // with the given key.
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return mDb;
    }

    static Cursor wrap(android.database.Cursor cursor) {
        return cursor == null ? null : new SqlCipherCursor(cursor);
    }

    private static class SqlCipherCursor extends CursorWrapper implements Cursor {
        SqlCipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    /**
     * These calls, like the version and transaction calls below, are not wrapped in a try, so a
     * platform error raised by them reaches the caller as android.database.SQLException rather
     * than net.sqlcipher's exception type, unlike SQLCipher, whose errors are its own types.
     */
    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return wrap(mDb.rawQuery(sql, selectionArgs));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return wrap(mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Returns the row id, or -1 on error (like the library, the error is not thrown). */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.replaceOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }
}
