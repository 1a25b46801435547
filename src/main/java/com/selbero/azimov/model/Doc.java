package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

/**
 * A downloadable document (PDF) of the event database table docs, found by its key.
 */
public class Doc {

    private static final String TAG = "com.selbero.azimov.model.Doc";

    private final String mKey;
    private String mName;
    private String mSize;
    private String mUrl;

    public Doc(String key) {
        mKey = key;
        final SqliteDB db = Database.getDB();
        // With no database or no key, every field stays null and exists() is false.
        if (db == null || key == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT name, size, url FROM docs WHERE key = ?", new String[]{key});
            // Only the first row with this key is used.
            if (cursor != null && cursor.moveToFirst()) {
                mName = cursor.getString(0);
                mSize = cursor.getString(1);
                // url is read last, so exists() is true only if all three reads succeeded.
                mUrl = cursor.getString(2);
            }
        } catch (RuntimeException e) {
            // A failure leaves the fields read so far in place; mUrl stays null, so the doc reads
            // as absent.
            Log.e(TAG, "Doc " + key, e);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    public String getKey() {
        return mKey;
    }

    /** False when no docs row has this key. */
    public boolean exists() {
        // Depends on url alone: a row whose url is null also counts as absent.
        return mUrl != null;
    }

    public String getName() {
        return mName;
    }

    /** The size as shown to the user, e.g. "1.2 MB". */
    public String getSize() {
        return mSize;
    }

    public String getUrl() {
        return mUrl;
    }
}
