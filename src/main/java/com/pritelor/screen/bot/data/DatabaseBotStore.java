/*
 * Reads bot records and their related sources, intent actions, intro messages and suggestion
 * messages from an SQLCipher database and exposes each query as an RxJava Flowable. Each public
 * method checks that the database is open when it is called, then returns a Flowable that runs its
 * query only on subscription, maps each cursor row to a model object, and closes the cursor in a
 * finally block. The nested table classes hold the table names, column names, projections and
 * column indexes that the queries use. Related rows are reached through link tables that pair a
 * bot id with an item id, joined in SQL.
 */
package com.pritelor.screen.bot.data;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.Date;
import java.util.UUID;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads from a single database handle supplied at construction and keeps no other state, so
 * repeated subscriptions re-run the same query against the current table contents.
 */
public class DatabaseBotStore implements BotStore {

  private static final String TAG = "DatabaseBotStore";

  /**
   * May be null; every query method checks it through DatabaseUtil.isDatabaseOpen before building
   * a Flowable, so a null or closed database gives an empty stream instead of a query.
   */
  @Nullable private final SQLiteDatabase mDatabase;

  public DatabaseBotStore(@Nullable SQLiteDatabase database) {
    mDatabase = database;
  }

  /**
   * Emits at most one DataBot for the given id and then completes. If the database is not open at
   * call time, the result is Flowable.empty() and no query is made.
   */
  @NonNull
  @Override
  @WorkerThread
  public Flowable<DataBot> getBot(final long botId) {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      Cursor bots = null;
      try {
        String selection = BotTable.ID + " = ? ";
        String[] selectionArgs = new String[] {String.valueOf(botId)};

        bots = mDatabase.query(
            BotTable.TABLE,
            BotTable.PROJECTION,
            selection,
            selectionArgs,
            null,
            null,
            null);

        // Anything other than exactly one matching row emits nothing. For zero rows, or two rows
        // sharing the id, the return still passes through finally, which closes the cursor and
        // completes the subscriber.
        if (bots.getCount() != 1 || !bots.moveToFirst()) {
          return;
        }

        // The guid is not read from the table; it is derived from the numeric id through
        // BotUtil.getBotGuid.
        long id = bots.getLong(BotTable.ID_INDEX);
        String guid = BotUtil.getBotGuid(id);
        String name = bots.getString(BotTable.NAME_INDEX);
        String avatar = bots.getString(BotTable.AVATAR_INDEX);

        // The read still happens after a cancel; only the emission is skipped.
        if (!subscriber.isCancelled()) {
          subscriber.onNext(new DataBot(guid, id, name, avatar));
        }

      } catch (SQLException | IllegalStateException e) {
        // Only SQLException and IllegalStateException (for example from a closed cursor or
        // database) are caught and passed downstream as errors; other exceptions are not handled
        // here.
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);

      } finally {
        // The cursor is closed on every path, including the early return and the error branch,
        // before the subscriber is completed.
        DatabaseUtil.closeCursor(bots);
        subscriber.onComplete();
      }

    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Emits one DataBot per row of the bot table and then completes, in whatever order the database
   * returns the rows since no ORDER BY is given.
   */
  @Override
  @NonNull
  @WorkerThread
  public Flowable<DataBot> getAllBots() {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      Cursor bots = null;
      try {
        // The first argument asks for DISTINCT rows, so fully identical id/name/avatar rows are
        // emitted once.
        bots = mDatabase.query(
            true, // distinct
            BotTable.TABLE,
            BotTable.PROJECTION,
            null, // selection
            null, // selectionArgs
            null, // groupBy
            null, // having
            null, // orderBy
            null); // limit

        // moveToNext starts before the first row, so an empty table skips the loop and only
        // completes.
        while (bots.moveToNext()) {
          long id = bots.getLong(BotTable.ID_INDEX);
          String guid = BotUtil.getBotGuid(id);
          String name = bots.getString(BotTable.NAME_INDEX);
          String avatar = bots.getString(BotTable.AVATAR_INDEX);

          if (!subscriber.isCancelled()) {
            subscriber.onNext(new DataBot(guid, id, name, avatar));
          }
        }

      } catch (SQLException | IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);

      } finally {
        DatabaseUtil.closeCursor(bots);
        subscriber.onComplete();
      }

    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Emits the sources linked to a bot through the bot_bot_source link table, one BotSource per
   * matching joined row.
   */
  @NonNull
  @Override
  @WorkerThread
  public Flowable<BotSource> getBotSources(long botId) {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      Cursor sources = null;
      try {
        // Builds a join string such as "bot_source JOIN bot_bot_source ON bot_source.id =
        // bot_bot_source.bot_source_id"; qualified names are needed because both tables have an id
        // column.
        String tables =
            BotSourceTable.TABLE + " JOIN " + BotBotSourceTable.TABLE + " ON " + BotSourceTable.tableColumn(BotSourceTable.ID) + " = " + BotBotSourceTable.tableColumn(BotBotSourceTable.BOT_SOURCE_ID);

        // botId is passed as a separate argument for the "?" placeholder, and TABLE_PROJECTION's
        // column order is what ID_INDEX and NAME_INDEX below refer to.
        SqlQuery query = new SqlQuery.Builder()
            .setProjection(BotSourceTable.TABLE_PROJECTION)
            .setTables(tables)
            .appendWhere(BotBotSourceTable.tableColumn(BotBotSourceTable.BOT_ID) + " = ? ", botId)
            .build();

        sources = mDatabase.rawQuery(query.getSql(), query.getSqlArgs());

        while (sources.moveToNext()) {
          long id = sources.getLong(BotSourceTable.ID_INDEX);
          String name = sources.getString(BotSourceTable.NAME_INDEX);
          // Rows whose name Util.hasValue rejects are skipped, not reported as errors.
          if (!subscriber.isCancelled() && Util.hasValue(name)) {
            subscriber.onNext(new BotSource(id, name));
          }
        }
      } catch (SQLException | IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);

      } finally {
        DatabaseUtil.closeCursor(sources);
        subscriber.onComplete();
      }

    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Emits the intent actions linked to a bot. Unlike the source query, it first checks that both
   * action tables exist.
   */
  @NonNull
  @Override
  public Flowable<BotAction> getBotActions(long botId) {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      // When either table is missing from the database, the subscriber completes with no items and
      // no query is run, so a schema without these tables reads as a bot with no actions.
      boolean hasTables = DatabaseUtil.tableExists(mDatabase, BotBotActionTable.TABLE)
          && DatabaseUtil.tableExists(mDatabase, BotActionTable.TABLE);
      if (!hasTables) {
        subscriber.onComplete();
        return;
      }

      Cursor actions = null;
      try {
        // Joins the action table to its link table, for example "bot_intent_action JOIN
        // bot_bot_intent_action ON bot_intent_action.id =
        // bot_bot_intent_action.bot_intent_action_id".
        String tables =
            BotActionTable.TABLE + " JOIN " + BotBotActionTable.TABLE + " ON " + BotActionTable.tableColumn(BotActionTable.ID) + " = " + BotBotActionTable.tableColumn(BotBotActionTable.BOT_INTENT_ACTION_ID);

        SqlQuery query = new SqlQuery.Builder()
            .setProjection(BotActionTable.TABLE_PROJECTION)
            .setTables(tables)
            .appendWhere(BotBotActionTable.tableColumn(BotBotActionTable.BOT_ID) + " = ? ", botId)
            .build();

        actions = mDatabase.rawQuery(query.getSql(), query.getSqlArgs());

        while (actions.moveToNext()) {
          long id = actions.getLong(BotActionTable.ID_INDEX);
          String intent = actions.getString(BotActionTable.INTENT_INDEX);
          String uri = actions.getString(BotActionTable.URI_INDEX);
          // Both intent and uri must pass Util.hasValue; the uri string is trimmed before
          // Uri.parse so stored leading or trailing whitespace does not end up in the parsed Uri.
          if (!subscriber.isCancelled() && Util.hasValue(intent) && Util.hasValue(uri)) {
            subscriber.onNext(new BotAction(id, intent, Uri.parse(uri.trim())));
          }
        }
      } catch (SQLException | IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);

      } finally {
        DatabaseUtil.closeCursor(actions);
        subscriber.onComplete();
      }

    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Turns the stored intro texts for a bot into BotMessage objects addressed from the bot to
   * userGuid, ordered by the link table's sort_order.
   */
  @NonNull
  @Override
  public Flowable<BotMessage> getIntroMessages(String userGuid, long botId, boolean reverse) {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      Cursor introMessages = null;
      try {
        // Joins three tables, bot to link table on bot id, then link table to message table on
        // message id, so only texts linked to an existing bot row are returned.
        String tables =
            BotTable.TABLE
                + " JOIN "
                + BotBotIntroMessageTable.TABLE
                + " ON " + BotTable.tableColumn(BotTable.ID)
                + " = " + BotBotIntroMessageTable.tableColumn(BotBotIntroMessageTable.BOT_ID)
                + " JOIN "
                + BotIntroMessageTable.TABLE
                + " ON " + BotBotIntroMessageTable.tableColumn(BotBotIntroMessageTable.BOT_INTRODUCTION_MESSAGE_ID)
                + " = " + BotIntroMessageTable.tableColumn(BotIntroMessageTable.ID);

        // reverse true sorts sort_order descending. For sort_order values 1, 2, 3 the texts come
        // out as 3, 2, 1; otherwise they come out as 1, 2, 3.
        String orderOn = reverse ? " DESC " : " ASC ";

        SqlQuery query = new SqlQuery.Builder()
          .setProjection(BotIntroMessageTable.TABLE_PROJECTION)
          .setTables(tables)
          .appendWhere(BotBotIntroMessageTable.tableColumn(BotBotIntroMessageTable.BOT_ID) + " = ? ", botId)
          .orderBy(BotBotIntroMessageTable.tableColumn(BotBotIntroMessageTable.SORT_ORDER) + orderOn)
          .build();

        introMessages = mDatabase.rawQuery(query.getSql(), query.getSqlArgs());

        // Computed once outside the loop because every message in this query belongs to the same
        // bot.
        String botGuid = BotUtil.getBotGuid(botId);

        while (introMessages.moveToNext()) {
          String message = introMessages.getString(BotIntroMessageTable.TEXT_INDEX);

          if (!subscriber.isCancelled() && !TextUtils.isEmpty(message)) {
            // Each emitted message gets a new random UUID and the current time for both date
            // fields, so the same stored text yields a different guid and timestamp on every
            // subscription.
            Date date = new Date();
            String guid = UUID.randomUUID().toString();
            subscriber.onNext(new BotMessage(guid, BotMessage.SUCCESS, BotMessage.SIMPLE, null, date, date, userGuid, botGuid, message, null));
          }
        }

      } catch (SQLException | IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);
      } finally {
        DatabaseUtil.closeCursor(introMessages);
        subscriber.onComplete();
      }
    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Mirrors getIntroMessages for suggestion texts but first checks that both suggestion tables
   * exist, completing empty when either is missing.
   */
  @NonNull
  @Override
  public Flowable<BotMessage> getSuggestionMessages(String userGuid, long botId, boolean reverse) {
    if (!DatabaseUtil.isDatabaseOpen(mDatabase)) {
      return Flowable.empty();
    }
    return Flowable.create(subscriber -> {
      boolean hasTables = DatabaseUtil.tableExists(mDatabase, BotBotSuggestionMessageTable.TABLE)
          && DatabaseUtil.tableExists(mDatabase, BotSuggestionMessageTable.TABLE);
      if (!hasTables) {
        subscriber.onComplete();
        return;
      }

      Cursor suggestMessages = null;
      try {
        String tables =
            BotTable.TABLE
                + " JOIN "
                + BotBotSuggestionMessageTable.TABLE
                + " ON " + BotTable.tableColumn(BotTable.ID)
                + " = " + BotBotSuggestionMessageTable.tableColumn(BotBotSuggestionMessageTable.BOT_ID)
                + " JOIN "
                + BotSuggestionMessageTable.TABLE
                + " ON " + BotBotSuggestionMessageTable.tableColumn(BotBotSuggestionMessageTable.BOT_SUGGESTION_MESSAGE_ID)
                + " = " + BotSuggestionMessageTable.tableColumn(BotSuggestionMessageTable.ID);

        String orderOn = reverse ? " DESC " : " ASC ";

        SqlQuery query = new SqlQuery.Builder()
          .setProjection(BotSuggestionMessageTable.TABLE_PROJECTION)
          .setTables(tables)
          .appendWhere(BotBotSuggestionMessageTable.tableColumn(BotBotSuggestionMessageTable.BOT_ID) + " = ? ", botId)
          .orderBy(BotBotSuggestionMessageTable.tableColumn(BotBotSuggestionMessageTable.SORT_ORDER) + orderOn)
          .build();

        suggestMessages = mDatabase.rawQuery(query.getSql(), query.getSqlArgs());

        String botGuid = BotUtil.getBotGuid(botId);

        while (suggestMessages.moveToNext()) {
          String message = suggestMessages.getString(BotSuggestionMessageTable.MESSAGE_INDEX);

          if (!subscriber.isCancelled() && !TextUtils.isEmpty(message)) {
            Date date = new Date();
            String guid = UUID.randomUUID().toString();
            // Same construction as the intro messages except for the BotMessage.SUGGESTION type
            // constant.
            subscriber.onNext(new BotMessage(guid, BotMessage.SUCCESS, BotMessage.SUGGESTION, null, date, date, userGuid, botGuid, message, null));
          }
        }
      } catch (SQLException | IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        subscriber.onError(e);
      } finally {
        DatabaseUtil.closeCursor(suggestMessages);
        subscriber.onComplete();
      }
    }, BackpressureStrategy.BUFFER);
  }

  /**
   * Holds the names for the bot table. ID_INDEX, NAME_INDEX and AVATAR_INDEX are positions in
   * PROJECTION and must be changed together with it.
   */
  @VisibleForTesting
  static class BotTable {
    static final String TABLE = "bot";

    static final String ID = "id";
    static final String NAME = "name";
    static final String AVATAR = "avatar";

    /**
     * Qualifies a column with the table name, e.g. tableColumn(ID) gives "bot.id", which the joins
     * need to tell apart the id columns that several tables share.
     */
    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        NAME,
        AVATAR
    };

    static final int ID_INDEX = 0;
    static final int NAME_INDEX = 1;
    static final int AVATAR_INDEX = 2;
  }

  /**
   * Holds the names for the bot_source table. The indexes match the order of TABLE_PROJECTION,
   * which is the projection used in getBotSources.
   */
  @VisibleForTesting
  static class BotSourceTable {
    static final String TABLE = "bot_source";

    static final String ID = "id";
    static final String NAME = "name";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        NAME,
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(NAME)
    };

    static final int ID_INDEX = 0;
    static final int NAME_INDEX = 1;
  }

  /**
   * Link table pairing a bot id with a source id; it is used only in joins and filters, so its
   * indexes are not read by any query here.
   */
  @VisibleForTesting
  static class BotBotSourceTable {
    static final String TABLE = "bot_bot_source";

    static final String ID = "id";
    static final String BOT_ID = "bot_id";
    static final String BOT_SOURCE_ID = "bot_source_id";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        BOT_ID,
        BOT_SOURCE_ID
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(BOT_ID),
        tableColumn(BOT_SOURCE_ID)
    };

    static final int ID_INDEX = 0;
    static final int BOT_ID_INDEX = 1;
    static final int BOT_SOURCE_ID_INDEX = 2;
  }

  @VisibleForTesting
  static class BotActionTable {
    /**
     * Constant names say "action" while the stored table and join column names say
     * "bot_intent_action"; queries must use the constants as they stand.
     */
    static final String TABLE = "bot_intent_action";

    static final String ID = "id";
    static final String INTENT = "intent";
    static final String URI = "uri";

    static String tableColumn(String fieldName) {
      return TABLE + "." + fieldName;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        INTENT,
        URI
    };

    /**
     * getBotActions reads with INTENT_INDEX and URI_INDEX, which refer to positions in this array.
     */
    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(INTENT),
        tableColumn(URI),
    };

    static final int ID_INDEX = 0;
    static final int INTENT_INDEX = 1;
    static final int URI_INDEX = 2;
  }

  /**
   * Link table pairing a bot id with an intent action id, used for the join and the bot filter in
   * getBotActions.
   */
  @VisibleForTesting
  static class BotBotActionTable {
    static final String TABLE = "bot_bot_intent_action";

    static final String ID = "id";
    static final String BOT_ID = "bot_id";
    static final String BOT_INTENT_ACTION_ID = "bot_intent_action_id";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        BOT_ID,
        BOT_INTENT_ACTION_ID
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(BOT_ID),
        tableColumn(BOT_INTENT_ACTION_ID)
    };

    static final int ID_INDEX = 0;
    static final int BOT_ID_INDEX = 1;
    static final int BOT_INTENT_ACTION_ID_INDEX = 2;
  }

  /**
   * The intro message table; getIntroMessages reads only TEXT_INDEX, which is position 1 in
   * TABLE_PROJECTION.
   */
  @VisibleForTesting
  static class BotIntroMessageTable {
    static final String TABLE = "bot_introduction_message";

    static final String ID = "id";
    static final String TEXT = "text";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        TEXT
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(TEXT)
    };

    static final int ID_INDEX = 0;
    static final int TEXT_INDEX = 1;
  }

  /**
   * Link table pairing a bot with its intro messages; its sort_order column sets the emitted
   * order.
   */
  @VisibleForTesting
  static class BotBotIntroMessageTable {
    static final String TABLE = "bot_bot_introduction_message";

    static final String ID = "id";
    static final String BOT_ID = "bot_id";
    static final String BOT_INTRODUCTION_MESSAGE_ID = "bot_introduction_message_id";
    static final String SORT_ORDER = "sort_order";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        BOT_ID,
        BOT_INTRODUCTION_MESSAGE_ID,
        SORT_ORDER
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(BOT_ID),
        tableColumn(BOT_INTRODUCTION_MESSAGE_ID),
        tableColumn(SORT_ORDER)
    };

    static final int ID_INDEX = 0;
    static final int BOT_ID_INDEX = 1;
    static final int BOT_INTRODUCTION_MESSAGE_ID_INDEX = 2;
    static final int SORT_ORDER_INDEX = 3;
  }

  /**
   * The suggestion message table; its text column is named "message", unlike the intro table's
   * "text", which is why getSuggestionMessages uses MESSAGE_INDEX.
   */
  @VisibleForTesting
  static class BotSuggestionMessageTable {
    static final String TABLE = "bot_suggestion_message";

    static final String ID = "id";
    static final String MESSAGE = "message";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        MESSAGE
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(MESSAGE)
    };

    static final int ID_INDEX = 0;
    static final int MESSAGE_INDEX = 1;
  }

  /**
   * Link table pairing a bot with its suggestion messages; sort_order here drives the ASC or DESC
   * ordering in getSuggestionMessages.
   */
  @VisibleForTesting
  static class BotBotSuggestionMessageTable {
    static final String TABLE = "bot_bot_suggestion_message";

    static final String ID = "id";
    static final String BOT_ID = "bot_id";
    static final String BOT_SUGGESTION_MESSAGE_ID = "bot_suggestion_message_id";
    static final String SORT_ORDER = "sort_order";

    static String tableColumn(String column) {
      return TABLE + "." + column;
    }

    static final String[] PROJECTION = new String[]{
        ID,
        BOT_ID,
        BOT_SUGGESTION_MESSAGE_ID,
        SORT_ORDER
    };

    static final String[] TABLE_PROJECTION = new String[]{
        tableColumn(ID),
        tableColumn(BOT_ID),
        tableColumn(BOT_SUGGESTION_MESSAGE_ID),
        tableColumn(SORT_ORDER)
    };

    static final int ID_INDEX = 0;
    static final int BOT_ID_INDEX = 1;
    static final int BOT_SUGGESTION_MESSAGE_ID_INDEX = 2;
    static final int SORT_ORDER_INDEX = 3;
  }

}
