/*
 * Stores social feed messages in an SQLCipher database and rebuilds them as SocialMessage objects.
 * Three tables work together: social_messages holds one row per message, messages_sync holds a
 * sync flag per message uuid, and deleted lists uuids removed locally with their own sync flag.
 * Saving writes the message row, hands comments, hash tags and likes to their own stores, then
 * records the sync flag. Reading maps cursor columns by fixed position and pulls the child lists
 * back from those same stores. A static version counter, bumped by batch saves and deletes, lets
 * callers tell whether stored messages changed.
 */
package com.selbero.azimov.store;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.SocialLikesStore;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.otto.SocialMessagesUpdated;
import com.selbero.azimov.pojo.Picture;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.PSNUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMessageStore {
    public static final String TABLE_MESSAGES = "social_messages";
    public static final String TABLE_MESSAGES_SYNC = "messages_sync";
    public static final String TABLE_DELETED = "deleted";
    private static final String COL_UUID = "uuid";
    private static final String COL_PARENT_UUID = "parent_uuid";
    private static final String COL_AUTHOR_ID = "author_id";
    private static final String COL_DATE = "date";
    private static final String COL_LIKE_COUNT = "like_count";
    private static final String COL_COMMENT_COUNT = "comment_count";
    private static final String COL_LARGE_IMAGE_URL = "large_image_url";
    private static final String COL_SMALL_IMAGE_URL = "small_image_url";
    private static final String COL_IMAGE_PATH = "image_path";
    private static final String COL_ANONYMOUS = "anonymous";
    private static final String COL_VISIBLE = "visible";
    private static final String COL_MESSAGE = "message";
    private static final String COL_MESSAGE_UUID = "message_uuid";
    private static final String COL_SYNCED = "synced";
    private static final String COL_DELETED_SERIAL = "deleted_serial";

    /**
     * uuid is the primary key, so the CONFLICT_REPLACE insert in saveMessage overwrites any
     * earlier row for the same message instead of adding a duplicate.
     */
    public static final String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGES +
        " (" + COL_UUID + " TEXT PRIMARY KEY  NOT NULL , " +
        COL_PARENT_UUID + " TEXT DEFAULT NULL, " +
        COL_AUTHOR_ID + " TEXT, " +
        COL_DATE + " DATETIME, " +
        COL_LIKE_COUNT + " INTEGER, " +
        COL_COMMENT_COUNT + " INTEGER, " +
        COL_LARGE_IMAGE_URL + " TEXT, " +
        COL_SMALL_IMAGE_URL + " TEXT, " +
        COL_IMAGE_PATH + " TEXT, " +
        COL_ANONYMOUS + " INTEGER, " +
        COL_VISIBLE + " INTEGER, " +
        COL_MESSAGE + " TEXT " +
        ")";

    /**
     * One row per message uuid, so setMessageSynced can overwrite the flag with a replace; synced
     * defaults to 0 when not given.
     */
    public static final String CREATE_MESSAGE_SYNC_TABLE = "CREATE TABLE " + TABLE_MESSAGES_SYNC + " (" +
            COL_MESSAGE_UUID + " TEXT PRIMARY KEY  NOT NULL," +
            COL_SYNCED + " INTEGER DEFAULT (0) " +
            ")";

    /**
     * Keyed by the deleted message uuid; synced starts at 0 so a new entry is reported by
     * getUserDeletedMessageIds until markDeleteSynced sets it to 1.
     */
    public static final String CREATE_DELETED_TABLE = "CREATE TABLE "+TABLE_DELETED+" (" +
            COL_DELETED_SERIAL + " TEXT PRIMARY KEY NOT NULL, " +
            COL_SYNCED + " INTEGER DEFAULT (0) " +
            ")";

    /**
     * Adds parent_uuid to tables created before it existed; rows already present get NULL and so
     * count as top-level in getMessages.
     */
    public static final String UPDATE_v33 = "ALTER TABLE " + TABLE_MESSAGES +
            " ADD COLUMN "+COL_PARENT_UUID+" TEXT DEFAULT(NULL)";

    /**
     * Bound as string query arguments; SYNCED and UNSYNCED are also the values written to the sync
     * table's flag.
     */
    private static final String VISIBLE = "1";
    private static final String SYNCED = "1";
    private static final String UNSYNCED = "0";

    private static final String TAG = SocialMessageStore.class.getName();

    /**
     * Indexes into the column order returned by getColumns, which every query here selects through
     * columnsAsCSV; reordering that array requires changing these positions to match.
     */
    private static final int POS_COL_UUID = 0;
    private static final int POS_COL_AUTHOR_ID = 2;
    private static final int POS_COL_DATE = 3;
    private static final int POS_COL_LIKE_COUNT = 4;
    private static final int POS_COL_COMMENT_COUNT = 5;
    private static final int POS_COL_SMALL_IMAGE_URL = 6;
    private static final int POS_COL_MESSAGE = 7;
    private static final int POS_COL_ANONYMOUS = 8;
    private static final int POS_COL_LARGE_IMAGE_URL = 9;
    private static final int POS_COL_VISIBLE = 10;
    private static final int POS_COL_IMAGE_PATH = 11;
    private static final int POS_COL_PARENT_UUID = 1;

    private static final Object sLock = new Object();
    /**
     * Held per instance, and getInstance returns a new store on every call, so a filter set on one
     * store does not affect the others.
     */
    private String mTagFilter = null;
    private final SocialCommentStore mCommentStore = new SocialCommentStore();
    private final SocialHashTagStore mHashTagStore = new SocialHashTagStore();

    /**
     * The order of this array fixes the cursor positions used by createMessageFromCursor.
     */
    private String[] getColumns(){
        return new String[]{
                COL_UUID,
                COL_PARENT_UUID,
                COL_AUTHOR_ID,
                COL_DATE,
                COL_LIKE_COUNT,
                COL_COMMENT_COUNT,
                COL_SMALL_IMAGE_URL,
                COL_MESSAGE,
                COL_ANONYMOUS,
                COL_LARGE_IMAGE_URL,
                COL_VISIBLE,
                COL_IMAGE_PATH
        };
    }

    /**
     * Static, so the count is shared by every instance; getInstance() returns a new store each
     * call, and a per-instance counter would reset. sLock is static too, so increments made
     * through different stores are serialised.
     */
    private static int sVersion = 0;

    public void saveMessage(SocialMessage message, boolean updateVersion, boolean synced) {
        List<SocialMessage> messageList = new ArrayList<>();
        messageList.add(message);
        saveMessages(messageList, updateVersion, synced);
    }

    /**
     * Each message is saved in list order, row and children first, then its sync flag. The version
     * bump and the SocialMessagesUpdated event happen once per batch, not per message, and only
     * when updateVersion is true and the list is non-empty; an empty list writes nothing and posts
     * nothing.
     */
    public void saveMessages(List<SocialMessage> messages, boolean updateVersion, boolean synced) {
        for (int i=0; i<messages.size(); i++)
        {
            SocialMessage message = messages.get(i);
            saveMessage(message);
            setMessageSynced(message.getUUID(), synced);
        }

        if (updateVersion && messages.size() > 0) {
            synchronized (sLock) {
                sVersion ++;
            }

            // The event is posted through Util.runOnUiThread so subscribers receive it on the UI
            // thread even when saving runs elsewhere.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.post(new SocialMessagesUpdated());
                }
            });
        }
    }
    /**
     * Uses replace, so the flag follows the latest save: a message saved with synced=true and
     * later saved with synced=false is reported again by getUnSyncedMessages.
     */
    private void setMessageSynced(String uuid, boolean synced) {
        ContentValues values = new ContentValues();
        values.put(COL_MESSAGE_UUID, uuid);
        values.put(COL_SYNCED, synced ? SYNCED : UNSYNCED);
        getDb().insertWithOnConflict(TABLE_MESSAGES_SYNC, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Bumps the shared counter without posting an event, for changes made outside saveMessages.
     */
    public void incVersion() {
        synchronized (sLock) {
            sVersion++;
        }
    }

    /**
     * Callers can keep the returned value and compare it later to decide whether their message
     * list must be reloaded.
     */
    public int getVersion() {
        synchronized (sLock) {
            return sVersion;
        }
    }

    /**
     * The message row is written first, then comments, hash tags and likes are written keyed by
     * the same uuid. The user is removed from likes after saveLikes runs, so the removal applies
     * to the likes just written.
     */
    private void saveMessage(SocialMessage socialMessage) {
        ContentValues values = createMessageContentValues(socialMessage);
        getDb().insertWithOnConflict(TABLE_MESSAGES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        mCommentStore.saveComments(socialMessage);
        mHashTagStore.saveHashTags(socialMessage.getHashTags(), socialMessage.getUUID());
        SocialLikesStore.getInstance().saveLikes(socialMessage.getLikes(), socialMessage.getUUID());

        if (socialMessage.isUserUnliked())
            SocialLikesStore.getInstance().removeUserFromLikes(socialMessage.getUUID());

    }

    /**
     * Pictures are stored as JSON text and the date as a UTC ISO string; createMessageFromCursor
     * parses both back. A null picture leaves its column out, and because the insert replaces the
     * whole row, that column ends up NULL rather than keeping an older value.
     */
    private ContentValues createMessageContentValues(@NonNull SocialMessage socialMessage) {
        ContentValues values = new ContentValues();
        values.put(COL_UUID, socialMessage.getUUID());
        values.put(COL_PARENT_UUID, socialMessage.getParentUUID());
        values.put(COL_AUTHOR_ID, socialMessage.getAuthorId());
        values.put(COL_DATE, DateUtil.getDatetimeAsUtcIsoString(socialMessage.getDate()));
        values.put(COL_COMMENT_COUNT, socialMessage.getCommentCount());
        values.put(COL_LIKE_COUNT, socialMessage.getLikeCount());
        Picture p = socialMessage.getPicture();
        if (p != null) {
            values.put(COL_SMALL_IMAGE_URL, p.toJSON().toString());
        }

        p = socialMessage.getLargePicture();
        if (p != null){
            values.put(COL_LARGE_IMAGE_URL, p.toJSON().toString());
        }
        values.put(COL_MESSAGE, socialMessage.getMessage());
        values.put(COL_ANONYMOUS, socialMessage.isAnonymous());
        values.put(COL_VISIBLE, socialMessage.isVisible());
        values.put(COL_IMAGE_PATH, socialMessage.getImagePath());
        return values;
    }

    /**
     * Returns null when the uuid is absent, not visible, or listed in the deleted table. The LEFT
     * JOIN keeps every message row and the IS NULL test then drops those that matched a deleted
     * entry.
     */
    @Nullable
    public SocialMessage getMessage(String uuid) {
        SocialMessage socialMessage = null;
        String where = COL_VISIBLE + " = ? AND " + COL_UUID +" = ? ";
        Cursor cursor = getDb().rawQuery(
                "SELECT " + columnsAsCSV() + " FROM " + TABLE_MESSAGES +
                    " LEFT JOIN " + TABLE_DELETED + " ON " + COL_DELETED_SERIAL + " = " + COL_UUID +
                    " WHERE " + where + " AND " + COL_DELETED_SERIAL + " IS NULL",

                new String[]{VISIBLE, uuid}
        );
        if (cursor.moveToFirst()) {
            socialMessage = createMessageFromCursor(cursor);
        }
        cursor.close();
        return socialMessage;
    }

    @NonNull
    private SocialMessage createMessageFromCursor(Cursor cursor) {
        String uuid = cursor.getString(POS_COL_UUID);
        String parentUUID = cursor.getString(POS_COL_PARENT_UUID);
        // The author id is stored as text; a non-numeric or null value makes Long.valueOf throw
        // NumberFormatException, which is logged and leaves the id at -1.
        long authorId = -1;
        try {
            authorId = Long.valueOf(cursor.getString(POS_COL_AUTHOR_ID));
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Attendee author = new Attendee(authorId);
        String jsonDate = cursor.getString(POS_COL_DATE);
        Date date = DateUtil.datetime_from_utc(jsonDate);
        int likeCount = cursor.getInt(POS_COL_LIKE_COUNT);
        String message = cursor.getString(POS_COL_MESSAGE);
        Picture picture = null;
        String str = cursor.getString(POS_COL_SMALL_IMAGE_URL);
        // A null or empty column yields a null picture; text that is not valid JSON is logged and
        // also yields null instead of failing the whole read.
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject json = new JSONObject(str);
                picture = new Picture(json);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating picture json from db", e);
            }
        }
        Picture largePicture = null;
        str = cursor.getString(POS_COL_LARGE_IMAGE_URL);
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject json = new JSONObject(str);
                largePicture = new Picture(json);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating large picture json from db", e);
            }
        }
        int commentCount = cursor.getInt(POS_COL_COMMENT_COUNT);
        // Booleans are read back as true only when the stored integer is exactly 1.
        boolean anonymous = cursor.getInt(POS_COL_ANONYMOUS) == 1;
        List<Comment> comments = mCommentStore.getComments(uuid);
        List<String> hashTags = mHashTagStore.getHashTags(uuid);
        List<SocialMessage.Like> likes = SocialLikesStore.getInstance().getLikes(uuid);
        boolean visible =
                cursor.getInt(POS_COL_VISIBLE) == 1;
        String imagePath = cursor.getString(POS_COL_IMAGE_PATH);
        return new SocialMessage(uuid, parentUUID, author, date, likeCount,commentCount, picture, largePicture,
                message, likes, comments, anonymous, hashTags, visible, imagePath);
    }


    private SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    public List<SocialMessage> getMessages() {
        List<SocialMessage> messages = new ArrayList<>();
        String where = COL_VISIBLE + " = ? ";
        // With a tag filter, the uuids carrying that tag are each quoted by sqlEscapeString and
        // joined with commas into an IN list, e.g. uuids a and b give in('a','b').
        if(!TextUtils.isEmpty(mTagFilter))
        {
            final List<String> uuids = mHashTagStore.getMessageUUIDSWith(mTagFilter);
            final StringBuilder builder = new StringBuilder();
            for (final String id : uuids) {
                if(builder.length() > 0)
                    builder.append(",");
                builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
            }
            where += " AND " + COL_UUID + " in(" + builder.toString() + ")";
        }

        // Only top-level messages are returned: parent_uuid must be NULL or the literal text
        // "null". Rows are ordered newest first and, as in getMessage, visible and not in the
        // deleted table.
        final String query = "SELECT " + columnsAsCSV() + " FROM " + TABLE_MESSAGES +
                        " LEFT JOIN " + TABLE_DELETED + " ON " + COL_DELETED_SERIAL + " = " + COL_UUID +
                        " WHERE " + where + " AND " + COL_DELETED_SERIAL + " IS NULL" + " AND ( " + COL_PARENT_UUID + " IS NULL OR " + COL_PARENT_UUID + " = \"null\" ) ORDER BY date DESC";
        Cursor cursor = getDb().rawQuery(
                query,
                new String[] {VISIBLE}
        );
        // Messages whose author is not known are dropped unless the config allows anonymous
        // messages. When a dropped message is the trigger message for the current filter, the uuid
        // of the last message included before it (a newer one, given the descending order) is
        // saved to prefs under the filter's key; nothing is saved if no message was included yet.
        Boolean showAnonymousMessages = CONFIG.psnShowAnonymousMessages();
        String lastIncludedMessageUUID = null;
        while (cursor.moveToNext()) {
            SocialMessage message = createMessageFromCursor(cursor);
            boolean shouldAdd = showAnonymousMessages || message.isAuthorExist();
            if (shouldAdd) {
                messages.add(message);
                lastIncludedMessageUUID = message.getUUID();
            } else {
                if (lastIncludedMessageUUID != null && PSNUtil.isTriggerMessage(mTagFilter, message.getUUID())) {
                    Prefs.getInstance().put(PSNUtil.getLastMessageKey(mTagFilter), lastIncludedMessageUUID);
                }
            }
        }
        cursor.close();
        return messages;
    }

    /**
     * The message row stays in social_messages; adding its uuid to the deleted table is what hides
     * it from getMessage and getMessages.
     */
    public void deleteMessage(String uuid) {
        ContentValues values = new ContentValues();
        values.put(COL_DELETED_SERIAL,  uuid);
        getDb().insert(TABLE_DELETED, null, values);

        // Incremented under sLock, as in incVersion(); no update event is posted.
        synchronized (sLock) {
            sVersion++;
        }
    }

    /**
     * Returns uuids deleted locally whose deletion has not yet been marked synced, in no
     * particular order.
     */
    public List<String> getUserDeletedMessageIds() {
        android.database.Cursor cursor = getDb().query(TABLE_DELETED,
                new String[]{COL_DELETED_SERIAL },
                COL_SYNCED + " = ?",
                new String[] {UNSYNCED},
                null, null,
                null);
        List<String> deletedUUIDS = new ArrayList<>();
        while (cursor.moveToNext()) {
            deletedUUIDS.add(cursor.getString(0));
        }
        cursor.close();
        return deletedUUIDS;
    }

    private String columnsAsCSV() {
        return TextUtils.join(",", getColumns());
    }

    /**
     * A null or empty filter turns tag filtering off in getMessages.
     */
    public void setTagFilter(String filter) {
        mTagFilter = filter;
    }

    /**
     * Sets the flag to 1 so the uuid stops appearing in getUserDeletedMessageIds; a uuid not in
     * the deleted table updates no rows.
     */
    public void markDeleteSynced(String messageUUID) {
        ContentValues values = new ContentValues();
        values.put(COL_SYNCED, 1);
        getDb().update(
                TABLE_DELETED,
                values,
                COL_DELETED_SERIAL + " = ?",
                new String[] {messageUUID}
                );
    }

    /**
     * Each call builds a fresh store with no tag filter; only the static version counter and the
     * database are shared between instances.
     */
    public static SocialMessageStore getInstance() {
        return new SocialMessageStore();
    }

    /**
     * The inner JOIN returns only messages that have a sync row with flag 0. Unlike getMessage and
     * getMessages, neither visibility nor the deleted table is checked here.
     */
    public List<SocialMessage> getUnSyncedMessages() {
        final List<SocialMessage> messages = new ArrayList<>();
        final Cursor cursor = getDb().rawQuery(
                "SELECT " + columnsAsCSV() +
                        " FROM " + TABLE_MESSAGES +
                        " JOIN " + TABLE_MESSAGES_SYNC +
                        " ON " + COL_MESSAGE_UUID + " = " + COL_UUID +
                        " WHERE " + COL_SYNCED + " = ? ",
                new String[] {UNSYNCED}
        );
        while (cursor.moveToNext()) {
            SocialMessage message = createMessageFromCursor(cursor);
            messages.add(message);
        }
        cursor.close();
        return messages;
    }
}
