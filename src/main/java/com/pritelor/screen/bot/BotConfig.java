/*
 * Holds four bot settings that the bot screen reads through Config. Each setting starts from an
 * app resource, and a matching row of the bot_config table can replace it. The constructor loads
 * once, and onDatabaseUpdateComplete loads again on a worker thread. The fields are volatile, so
 * readers on other threads see the values written by the latest load. A failed query keeps
 * whatever values were gathered before the failure.
 */
package com.pritelor.screen.bot;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.WorkerThread;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Bot settings: resource defaults, overridden by the rows of the optional event-database table
 * bot_config(name, value). Reloaded on each database update.
 */
public class BotConfig implements Config, Model.OnDatabaseUpdateCompleteListener {
    private static final String TAG = "BotConfig";
    private static final String TABLE = "bot_config";

    /**
     * Volatile because load can run on a worker thread while the getters run on another. Each
     * field is written once per load.
     */
    private volatile String mIntentSuggestion;
    private volatile String mIntentFallback;
    private volatile int mFallbackSuggestionCount;
    private volatile String mInvalidCompoundMessage;

    public BotConfig() {
        load();
    }

    @Override
    @WorkerThread
    public void onDatabaseUpdateComplete() {
        load();
    }

    /**
     * Builds all four values in locals and writes the fields only at the end. If the query fails
     * part-way, the defaults plus any rows already read are still published.
     */
    private void load() {
        Context context = Controller.getContext();
        String intentSuggestion = context.getString(R.string.bot_intent_suggestion);
        String intentFallback = context.getString(R.string.bot_intent_fallback);
        int fallbackCount = context.getResources().getInteger(R.integer.bot_fallback_suggestion_count);
        String invalidCompound = context.getString(R.string.bot_invalid_compound_message);

        SqliteDB db = Database.getDB();
        SQLiteDatabase sql = db == null ? null : db.getSQLiteDatabase();
        // With no open database, or no bot_config table, the resource defaults are used unchanged.
        if (DatabaseUtil.isDatabaseOpen(sql) && DatabaseUtil.tableExists(sql, TABLE)) {
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery("SELECT name, value FROM " + TABLE, new String[0]);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String value = cursor.getString(1);
                    // Rows with a null name or value are skipped, and unknown names fall through
                    // the switch and are ignored. If a name appears twice, the later row wins.
                    if (name == null || value == null) {
                        continue;
                    }
                    switch (name) {
                        case "intent_suggestion":
                            intentSuggestion = value;
                            break;
                        case "intent_fallback":
                            intentFallback = value;
                            break;
                        case "fallback_suggestion_count":
                            // The current count is passed as the fallback to MathUtil.parseLong,
                            // and the long result is narrowed to int with intValue.
                            fallbackCount = MathUtil.parseLong(value, (long) fallbackCount).intValue();
                            break;
                        case "invalid_compound_message":
                            invalidCompound = value;
                            break;
                    }
                }
            } catch (SQLException | IllegalStateException e) {
                Log.d(TAG, e.getMessage());
            } finally {
                DatabaseUtil.closeCursor(cursor);
            }
        }
        mIntentSuggestion = intentSuggestion;
        mIntentFallback = intentFallback;
        mFallbackSuggestionCount = fallbackCount;
        mInvalidCompoundMessage = invalidCompound;
    }

    @Override
    public String conversationBotIntentSuggestion() {
        return mIntentSuggestion;
    }

    @Override
    public String conversationBotIntentFallback() {
        return mIntentFallback;
    }

    @Override
    public int conversationBotIntentFallbackSuggestionCount() {
        return mFallbackSuggestionCount;
    }

    @Override
    public String conversationBotInvalidCompoundMessage() {
        return mInvalidCompoundMessage;
    }
}
