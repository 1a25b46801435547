/*
 * Keeps the likes of social messages in the social_likes table of the user database reached
 * through UserData. saveLikes mirrors a given list by deleting every row of the message and
 * inserting the new ones, removeUserFromLikes drops only the signed-in attendee's row, and
 * getLikes rebuilds Like objects from the stored ids. The single instance holds no state of its
 * own; each call goes to the database.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Likes of social messages, in the user database (one row per message and attendee).
 */
public class SocialLikesStore {

    public static final String TABLE_LIKES = "social_likes";
    private static final String COL_MESSAGE_UUID = "message_uuid";
    private static final String COL_ATTENDEE_ID = "attendee_id";

    public static final String CREATE_LIKES_TABLE = "CREATE TABLE " + TABLE_LIKES + " (" +
            COL_MESSAGE_UUID + " TEXT NOT NULL, " +
            COL_ATTENDEE_ID + " TEXT NOT NULL, " +
            "PRIMARY KEY(" + COL_MESSAGE_UUID + "," + COL_ATTENDEE_ID + "))";

    private static final SocialLikesStore INSTANCE = new SocialLikesStore();

    public static SocialLikesStore getInstance() {
        return INSTANCE;
    }

    /** Replaces the likes stored for the message with the given list. */
    public void saveLikes(List<SocialMessage.Like> likes, String uuid) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        // Runs before the inserts so attendees missing from the new list lose their like; a null
        // list thus leaves the message with no likes at all.
        db.execSQL("DELETE FROM " + TABLE_LIKES + " WHERE " + COL_MESSAGE_UUID + " = ?", new Object[]{uuid});
        if (likes != null) {
            for (SocialMessage.Like like : likes) {
                final ContentValues values = new ContentValues();
                values.put(COL_MESSAGE_UUID, uuid);
                values.put(COL_ATTENDEE_ID, like.getAttendeeId());
                // CONFLICT_REPLACE keeps a duplicate attendee id within one list from failing on
                // the primary key; it collapses into one row.
                db.insertWithOnConflict(TABLE_LIKES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /** Removes the signed-in attendee's like of the message. */
    public void removeUserFromLikes(String uuid) {
        UserData.getInstance().getdb().execSQL("DELETE FROM " + TABLE_LIKES + " WHERE " + COL_MESSAGE_UUID + " = ? AND " + COL_ATTENDEE_ID + " = ?",
                new Object[]{uuid, String.valueOf(AttendeeApi.getInstance().getCurrentAttendeeId())});
    }

    public List<SocialMessage.Like> getLikes(String uuid) {
        final List<SocialMessage.Like> likes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = UserData.getInstance().getdb().rawQuery("SELECT " + COL_ATTENDEE_ID + " FROM " + TABLE_LIKES +
                    " WHERE " + COL_MESSAGE_UUID + " = ?", new String[]{uuid});
            while (cursor.moveToNext()) {
                likes.add(new SocialMessage.Like(cursor.getString(0)));
            }
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return likes;
    }
}
