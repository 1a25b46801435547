/*
 * Stores bot messages in the bot_message table of an SQLCipher database and wraps each operation
 * in a Flowable built with Flowable.create, so the database work runs when a subscriber arrives
 * rather than when the method is called. Saving, updating and removing each run inside one
 * transaction, emit at most one BotMessage that carries the row id, and then complete. Reading
 * emits one message per matching row, ordered by received timestamp. Rows are rebuilt from the
 * columns of BotMessageTable.PROJECTION read by index, using loadBotMessageData and
 * parseTimestamp. When the database is not open, every operation returns an empty Flowable
 * instead.
 */
package com.pritelor.screen.bot.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.SqlQuery;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.Date;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseBotMessageStore implements BotMessageStore {

    private static final String TAG = "DatabaseBotMessageStore";

    /**
     * May be null; each public method checks it with DatabaseUtil.isDatabaseOpen before using it.
     */
    @Nullable
    private final SQLiteDatabase mUserDatabase;

    public DatabaseBotMessageStore(@Nullable SQLiteDatabase database) {
        mUserDatabase = database;
    }

    @Override
    @NonNull
    @WorkerThread
    public Flowable<BotMessage> saveMessage(@Nullable final BotMessage message) {
        // A null message or a closed database gives an empty Flowable, which completes at once
        // with no item and no error.
        if (DatabaseUtil.isDatabaseOpen(mUserDatabase) && message != null) {
            return Flowable.create(subscriber -> {
                final ContentValues values = new ContentValues();
                values.put("type", message.getType());
                values.put("guid", message.getGuid());
                values.put("request_status", message.getRequestStatus());
                values.put("intent", message.getIntent());
                values.put("received_timestamp", message.getReceivedTimestamp().getTime());
                values.put("sent_timestamp", message.getSentTimestamp().getTime());
                values.put("recipient_id", message.getRecipientGuid());
                values.put("sender_id", message.getSenderGuid());
                values.put("text", message.getText());
                values.put("data", message.getData().serialize());

                // The transaction is marked successful only after the insert returns, so on an
                // SQLException nothing is committed and nothing is emitted.
                mUserDatabase.beginTransaction();
                try {
                    // insertOrThrow returns the new row id; the copy constructor puts it on a new
                    // message, and the caller's message keeps its null id.
                    long id = mUserDatabase.insertOrThrow("bot_message", null, values);
                    final BotMessage botMessage = new BotMessage(id, message);

                    // After cancellation the item is not emitted, but the transaction still
                    // commits, so the row is saved even though nobody receives it.
                    if (!subscriber.isCancelled()) {
                        subscriber.onNext(botMessage);
                    }

                    mUserDatabase.setTransactionSuccessful();
                } catch (SQLException s) {
                    Log.d(TAG, "SQLException: " + s.getMessage() + " \n" + message.getSenderGuid());
                } finally {
                    mUserDatabase.endTransaction();
                }
                // Completion is signalled whether or not the insert failed, so a subscriber sees a
                // failure only as completion without an item.
                subscriber.onComplete();
            }, BackpressureStrategy.BUFFER);
        } else {
            return Flowable.empty();
        }
    }

    @Override
    @NonNull
    @WorkerThread
    public Flowable<BotMessage> updateMessage(@Nullable final BotMessage message) {
        if (DatabaseUtil.isDatabaseOpen(mUserDatabase) && message != null) {
            return Flowable.create(subscriber -> {
                mUserDatabase.beginTransaction();
                try {
                    // Messages built with the public constructor have no id, so the row is looked
                    // up by guid instead.
                    Long existingId = message.getId();
                    // We may not know the ID of the message, so find it if we don't
                    if (existingId == null) {
                        final SqlQuery query = new SqlQuery.Builder()
                                .setTables("bot_message")
                                .setProjection(BotMessageTable.PROJECTION)
                                .appendWhere("guid = ? ", message.getGuid())
                                .build();

                        Cursor cursor = mUserDatabase.rawQuery(query.getSql(), query.getSqlArgs());

                        try {
                            if (cursor.moveToFirst()) {
                                // Column 0 of the projection holds the id; if several rows share
                                // the guid, only the first one returned is used.
                                existingId = cursor.getLong(0);
                            }
                        } finally {
                            DatabaseUtil.closeCursor(cursor);
                        }
                    }

                    // Fail if the message is not currently in the database
                    if (existingId == null) {
                        // The return still runs the finally block, which ends the transaction
                        // without committing, but it skips the onComplete call below, so this
                        // stream ends with an error rather than completing.
                        subscriber.onError(new IllegalArgumentException("Message does not currently exist"));
                        return;
                    }

                    final ContentValues values = new ContentValues();
                    values.put("id", existingId);
                    values.put("guid", message.getGuid());
                    values.put("request_status", message.getRequestStatus());
                    values.put("type", message.getType());
                    values.put("intent", message.getIntent());
                    values.put("received_timestamp", message.getReceivedTimestamp().getTime());
                    values.put("sent_timestamp", message.getSentTimestamp().getTime());
                    values.put("recipient_id", message.getRecipientGuid());
                    values.put("sender_id", message.getSenderGuid());
                    values.put("text", message.getText());
                    values.put("data", message.getData().serialize());

                    // Because the id is among the values, REPLACE overwrites the row with that
                    // primary key instead of adding a second row.
                    mUserDatabase.replaceOrThrow("bot_message", null, values);

                    // longValue picks the (long, BotMessage) constructor, so the emitted message
                    // carries the id that was resolved, even when the caller's copy had none.
                    final BotMessage botMessage = new BotMessage(existingId.longValue(), message);

                    if (!subscriber.isCancelled()) {
                        subscriber.onNext(botMessage);
                    }

                    mUserDatabase.setTransactionSuccessful();
                } catch (SQLException s) {
                    Log.d(TAG, "SQLException: " + s.getMessage());
                } finally {
                    mUserDatabase.endTransaction();
                }
                subscriber.onComplete();
            }, BackpressureStrategy.BUFFER);
        } else {
            return Flowable.empty();
        }
    }

    @Override
    @NonNull
    @WorkerThread
    public Flowable<BotMessage> removeMessage(@Nullable final String guid) {
        if (DatabaseUtil.isDatabaseOpen(mUserDatabase) && guid != null) {
            return Flowable.create(subscriber -> {
                final String deleteMessageByGuid = "DELETE FROM bot_message WHERE guid = ? ";

                mUserDatabase.beginTransaction();
                try {
                    // The row is read before it is deleted so that the removed message can be
                    // returned to the subscriber.
                    SqlQuery query = new SqlQuery.Builder()
                            .setTables("bot_message")
                            .setDistinct(true)
                            .setProjection(BotMessageTable.PROJECTION)
                            .appendWhere("guid = ? ", guid)
                            .build();
                    Cursor cursor = mUserDatabase.rawQuery(query.getSql(), query.getSqlArgs());

                    BotMessage message = null;
                    try {
                        if (cursor.moveToFirst()) {
                            // Columns are read by position: 0 id, 1 guid, 2 request_status, 3
                            // type, 4 intent, 5 and 6 the received and sent timestamps, 7
                            // recipient, 8 sender, 9 text, 10 serialized data.
                            long id = cursor.getLong(0);
                            String request_status = cursor.getString(2);
                            String type = cursor.getString(3);
                            String intent = cursor.getString(4);
                            Date received_timestamp = parseTimestamp(cursor.getString(5));
                            Date sent_timestamp = parseTimestamp(cursor.getString(6));
                            String recipient_id = cursor.getString(7);
                            String sender_id = cursor.getString(8);
                            String text = cursor.getString(9);
                            String data_json = cursor.getString(10);

                            BotMessageData data = loadBotMessageData(type, data_json);
                            // A row whose timestamps cannot be parsed is still deleted below, but
                            // no message is emitted for it.
                            if (sent_timestamp != null && received_timestamp != null) {
                                message = new BotMessage(id, guid, request_status, type, intent, received_timestamp,
                                        sent_timestamp, recipient_id, sender_id, text, data);
                            }
                        }
                    } finally {
                        DatabaseUtil.closeCursor(cursor);
                    }

                    // Deletes every row with this guid, and runs even when no row was found.
                    mUserDatabase.execSQL(deleteMessageByGuid, new Object[] { guid });

                    if (message != null) {
                        if (!subscriber.isCancelled()) {
                            subscriber.onNext(message);
                        }
                    }

                    mUserDatabase.setTransactionSuccessful();
                } catch (SQLException s) {
                    Log.d(TAG, "SQLException: " + s.getMessage());
                } finally {
                    mUserDatabase.endTransaction();
                }
                subscriber.onComplete();
            }, BackpressureStrategy.BUFFER);
        } else {
            return Flowable.empty();
        }
    }

    @Override
    @NonNull
    @WorkerThread
    public Flowable<BotMessage> getMessages(long botId, boolean reverse) {
        // Unlike the other operations, there is no argument to check, so only the database state
        // decides whether the result is empty.
        if (!DatabaseUtil.isDatabaseOpen(mUserDatabase)) {
            return Flowable.empty();
        }

        return Flowable.create(subscriber -> {
            Cursor cursor = null;
            try {
                String order;
                if (reverse) {
                    order = " DESC ";
                } else {
                    order = " ASC ";
                }

                // The bot's guid is compared with both the sender and recipient columns, so the
                // stream covers messages the bot sent as well as messages it received.
                String guid = BotUtil.getBotGuid(botId);

                SqlQuery query = new SqlQuery.Builder()
                        .setProjection(BotMessageTable.PROJECTION)
                        .setTables("bot_message")
                        .appendWhere("sender_id LIKE ? ", guid)
                        .appendWhere(" OR ")
                        .appendWhere("recipient_id LIKE ? ", guid)
                        .orderBy("received_timestamp" + order)
                        .build();

                cursor = mUserDatabase.rawQuery(query.getSql(), query.getSqlArgs());

                // Rows whose timestamps fail to parse are skipped. After cancellation the loop
                // keeps reading the cursor but emits nothing.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String message_guid = cursor.getString(1);
                    String request_status = cursor.getString(2);
                    String type = cursor.getString(3);
                    String intent = cursor.getString(4);
                    Date received_timestamp = parseTimestamp(cursor.getString(5));
                    Date sent_timestamp = parseTimestamp(cursor.getString(6));
                    String recipient_id = cursor.getString(7);
                    String sender_id = cursor.getString(8);
                    String text = cursor.getString(9);
                    String data_json = cursor.getString(10);

                    BotMessageData data = loadBotMessageData(type, data_json);

                    if (!subscriber.isCancelled() && sent_timestamp != null && received_timestamp != null) {
                        final BotMessage message = new BotMessage(id, message_guid, request_status, type, intent,
                                received_timestamp, sent_timestamp, recipient_id, sender_id, text, data);

                        subscriber.onNext(message);
                    }
                }
            } catch (SQLException | IllegalStateException exception) {
                Log.d(TAG, exception.getClass().getCanonicalName() + ": " + exception.getMessage());
            } finally {
                // Closing the cursor and completing in finally means the stream always completes,
                // even after an error part way through the rows.
                DatabaseUtil.closeCursor(cursor);
                subscriber.onComplete();
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Picks the data class from the stored type: COMPOUND and ACTION get their own classes, and
     * any other type, including SIMPLE and SUGGESTION, gets EmptyBotMessageData. It then fills
     * that object from the JSON that saveMessage or updateMessage wrote with serialize().
     */
    private BotMessageData loadBotMessageData(String type, String data_json) {
        BotMessageData data;
        switch (type) {
            case BotMessage.COMPOUND:
                data = new GenericCompoundBotMessageData();
                break;
            case BotMessage.ACTION:
                data = new ActionBotMessageData();
                break;
            default:
                data = new EmptyBotMessageData();
                break;
        }
        data.deserialize(data_json);
        return data;
    }

    @Nullable
    private Date parseTimestamp(String timestampString) {
        final Long millis = MathUtil.parseLong(timestampString, null);

        final Date timestamp;
        if (millis != null) {
            timestamp = new Date(millis);
        } else {
            timestamp = DateUtil.datetime_from_utc(timestampString);
        }

        return timestamp;
    }

}
