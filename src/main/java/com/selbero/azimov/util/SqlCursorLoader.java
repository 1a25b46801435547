package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.selbero.azimov.model.Database;

/**
 * Loads an {@link SqlQuery} from the event database in the background.
 */
public class SqlCursorLoader extends CursorLoader {

    private final SqlQuery mQuery;

    public SqlCursorLoader(Context context, SqlQuery query) {
        super(context);
        mQuery = query;
    }

    /**
     * The loader framework calls this on a worker thread.
     */
    @Override
    public Cursor loadInBackground() {
        SqliteDB db = Database.getDB();
        // With no open database, a null cursor is delivered to the loader's callbacks.
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(mQuery);
        if (cursor != null) {
            // fill the window now, off the main thread
            cursor.getCount();
        }
        return cursor;
    }
}
