package com.pritelor.screen.bot.data.ebapiservice;

import android.support.annotation.WorkerThread;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Which result types of the eventbase bot replies this app can show: those whose table is in the
 * current event database. Recomputed on each database update.
 */
public class EbBotApiConfig implements Model.OnDatabaseUpdateCompleteListener {

    /** Reply result type and the event-database table holding its rows. */
    private static final String[][] TYPE_TABLES = {
            {"event", "event"},
            {"venue", "venue"},
            {"index", "index_item"}
    };

    /**
     * The set is replaced whole and never changed in place, so a reader sees either the old set or
     * the new one. It is empty when no database is open.
     */
    private volatile Set<String> mSupportedTypes = Collections.emptySet();

    public EbBotApiConfig() {
        load();
    }

    @Override
    @WorkerThread
    public void onDatabaseUpdateComplete() {
        load();
    }

    boolean isSupportedType(String type) {
        // A null or unlisted type gives false.
        return mSupportedTypes.contains(type);
    }

    private void load() {
        Set<String> types = new HashSet<>();
        SqliteDB db = Database.getDB();
        SQLiteDatabase sql = db == null ? null : db.getSQLiteDatabase();
        if (DatabaseUtil.isDatabaseOpen(sql)) {
            for (String[] typeTable : TYPE_TABLES) {
                // A type counts only if its table exists. A database with event and venue but no
                // index_item supports only "event" and "venue".
                if (DatabaseUtil.tableExists(sql, typeTable[1])) {
                    types.add(typeTable[0]);
                }
            }
        }
        // Published only after the whole set is built.
        mSupportedTypes = types;
    }
}
