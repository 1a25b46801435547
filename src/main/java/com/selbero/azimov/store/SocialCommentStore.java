/*
 * Stores the comments of social messages in the social_comments table of the user database, one
 * row per comment keyed by its uuid and linked to its message's uuid. saveComments deletes a
 * message's rows and then inserts its current list. getComments reads them back sorted by date,
 * rebuilding each author as an Attendee from its numeric id and each date from its stored UTC
 * string. Both methods use the shared database from UserData.
 */
package com.selbero.azimov.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.MathUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of social messages, in the user database.
 */
public class SocialCommentStore {

    public static final String TABLE_COMMENTS = "social_comments";
    private static final String COL_UUID = "uuid";
    private static final String COL_MESSAGE_UUID = "message_uuid";
    private static final String COL_AUTHOR_ID = "author_id";
    private static final String COL_DATE = "date";
    private static final String COL_MESSAGE = "message";

    public static final String CREATE_COMMENTS_TABLE = "CREATE TABLE " + TABLE_COMMENTS + " (" +
            COL_UUID + " TEXT PRIMARY KEY NOT NULL, " +
            COL_MESSAGE_UUID + " TEXT NOT NULL, " +
            COL_AUTHOR_ID + " TEXT, " +
            COL_DATE + " DATETIME, " +
            COL_MESSAGE + " TEXT)";

    /** Replaces the stored comments of the message with its current list. */
    public void saveComments(SocialMessage message) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        // Deleting first means a comment dropped from the message also disappears from the table;
        // inserts alone would leave the stale row behind.
        db.execSQL("DELETE FROM " + TABLE_COMMENTS + " WHERE " + COL_MESSAGE_UUID + " = ?", new Object[]{message.getUUID()});
        for (Comment comment : message.getComments()) {
            final ContentValues values = new ContentValues();
            values.put(COL_UUID, comment.getUUID());
            values.put(COL_MESSAGE_UUID, message.getUUID());
            values.put(COL_AUTHOR_ID, comment.getAuthorId());
            // Dates are written in one fixed-width UTC form such as "2018-07-05T17:30:00Z", so
            // sorting the text in getComments sorts by time. A null date is stored as NULL, and
            // SQLite puts those rows first in ascending order.
            final String date = comment.getDate() == null ? null : DateUtil.getDatetimeAsUtcIsoString(comment.getDate());
            values.put(COL_DATE, date);
            values.put(COL_MESSAGE, comment.getMessage());
            // If a comment uuid is already stored, for example twice in the list or under another
            // message, the new row replaces the old one instead of failing on the primary key.
            db.insertWithOnConflict(TABLE_COMMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The comments of a message, oldest first. */
    public List<Comment> getComments(String messageUUID) {
        final List<Comment> comments = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = UserData.getInstance().getdb().rawQuery("SELECT " + COL_UUID + ", " + COL_AUTHOR_ID + ", " + COL_DATE + ", " + COL_MESSAGE +
                    " FROM " + TABLE_COMMENTS + " WHERE " + COL_MESSAGE_UUID + " = ? ORDER BY " + COL_DATE, new String[]{messageUUID});
            while (cursor.moveToNext()) {
                // When parseLong yields null, such as for a missing or non-numeric id, the comment
                // is built with no author.
                final Long authorId = MathUtil.parseLong(cursor.getString(1), null);
                // Column indexes 0 to 3 follow the SELECT order: uuid, author id, date, message.
                comments.add(new Comment(cursor.getString(0), authorId == null ? null : new Attendee(authorId),
                        cursor.isNull(2) ? null : DateUtil.datetime_from_utc(cursor.getString(2)), cursor.getString(3)));
            }
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return comments;
    }
}
