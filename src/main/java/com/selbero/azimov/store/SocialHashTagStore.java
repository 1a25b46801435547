/*
 * Keeps the hash tags of social messages in social_hashtags, one row per pair of message uuid and
 * tag, and that pair is the primary key. saveHashTags replaces all of a message's tags.
 * getHashTags looks up the tags of one message, and getMessageUUIDSWith finds the messages that
 * carry a tag. Both lookups go through queryColumn, which returns the first column of every
 * matching row.
 */
package com.selbero.azimov.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Hash tags of social messages, in the user database.
 */
public class SocialHashTagStore {

    public static final String TABLE_HASHTAGS = "social_hashtags";
    private static final String COL_MESSAGE_UUID = "message_uuid";
    private static final String COL_TAG = "tag";

    public static final String CREATE_HASHTAGS_TABLE = "CREATE TABLE " + TABLE_HASHTAGS + " (" +
            COL_MESSAGE_UUID + " TEXT NOT NULL, " +
            COL_TAG + " TEXT NOT NULL, " +
            "PRIMARY KEY(" + COL_MESSAGE_UUID + "," + COL_TAG + "))";

    /** Replaces the stored tags of the message. */
    public void saveHashTags(List<String> tags, String messageUUID) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        // Old tags are always cleared, so a null list leaves the message with no tags at all.
        db.execSQL("DELETE FROM " + TABLE_HASHTAGS + " WHERE " + COL_MESSAGE_UUID + " = ?", new Object[]{messageUUID});
        if (tags != null) {
            for (String tag : tags) {
                final ContentValues values = new ContentValues();
                values.put(COL_MESSAGE_UUID, messageUUID);
                values.put(COL_TAG, tag);
                // A tag repeated in the list hits the primary key and replaces its own row,
                // leaving one row. "Party" and "party" are both stored, because the key compares
                // case-sensitively.
                db.insertWithOnConflict(TABLE_HASHTAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    public List<String> getHashTags(String messageUUID) {
        return queryColumn("SELECT " + COL_TAG + " FROM " + TABLE_HASHTAGS + " WHERE " + COL_MESSAGE_UUID + " = ?", messageUUID);
    }

    /** The messages carrying a tag (compared without case). */
    public List<String> getMessageUUIDSWith(String tag) {
        // Under NOCASE, a search for "party" matches "Party" too, so a message stored with both
        // spellings appears twice in the result.
        return queryColumn("SELECT " + COL_MESSAGE_UUID + " FROM " + TABLE_HASHTAGS + " WHERE " + COL_TAG + " = ? COLLATE NOCASE", tag);
    }

    /**
     * Binds arg to the single ? of sql. The result is empty, never null, when no row matches, and
     * the cursor is closed even if the query throws.
     */
    private List<String> queryColumn(String sql, String arg) {
        final List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = UserData.getInstance().getdb().rawQuery(sql, new String[]{arg});
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return result;
    }
}
