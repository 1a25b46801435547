/*
 * Opens and holds the app's per-user SQLCipher database, separate from the event database. getdb
 * opens the file lazily with a random passphrase kept in PrefsGlobal, then runs migrate. migrate
 * creates every table on a new file or applies the version 33 change to older ones. FavoriteStore
 * reaches the database through getInstance().getdb().
 */
package com.selbero.azimov.model.userData;

import android.content.Context;

import com.pritelor.screen.bot.data.BotMessageTable;
import com.pritelor.tour.model.TourStopProgressTable;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.SocialLikesStore;
import com.selbero.azimov.store.SocialCommentStore;
import com.selbero.azimov.store.SocialHashTagStore;
import com.selbero.azimov.store.SocialMessageStore;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.UUID;

/**
 * The user's own encrypted database (social messages, bot conversation, audio tour progress),
 * kept across event database updates. The passphrase is made at random on first use.
 */
public class UserData {

    public static final String DB_NAME = "userdata.db";
    public static final int DB_VERSION = 33;

    private static final String PREF_KEY = "com.selbero.azimov.model.userData.UserData.key";

    private static UserData sInstance;

    private SQLiteDatabase mDb;

    public static synchronized UserData getInstance() {
        if (sInstance == null) {
            sInstance = new UserData();
        }
        return sInstance;
    }

    /**
     * The open user database; opened (and created or upgraded) on first use.
     */
    public synchronized SQLiteDatabase getdb() {
        // Also reopens when the held database has been closed.
        if (mDb == null || !mDb.isOpen()) {
            Context context = Controller.getContext();
            // SQLCipher's native libraries must be loaded before the first open.
            SQLiteDatabase.loadLibs(context);
            File file = context.getDatabasePath(DB_NAME);
            // The databases folder may not exist yet on a fresh install.
            file.getParentFile().mkdirs();
            mDb = SQLiteDatabase.openOrCreateDatabase(file, passphrase(), null);
            migrate(mDb);
        }
        return mDb;
    }

    public void createTable(BotMessageTable table) {
        getdb().execSQL(BotMessageTable.CREATE_TABLE);
    }

    private static String passphrase() {
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        String key = prefs.get(PREF_KEY, "");
        // An empty value means no key was stored yet, so a random UUID becomes the passphrase and
        // is saved. That same stored key is what opens the file on every later start.
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            prefs.put(PREF_KEY, key);
        }
        return key;
    }

    private static void migrate(SQLiteDatabase db) {
        int version = db.getVersion();
        // A file already at version 33 is left as it is.
        if (version == DB_VERSION) {
            return;
        }
        db.beginTransaction();
        try {
            // Version 0 means a new file, so all tables are created at once. Versions 1 to 32 only
            // get the v33 change, and any other version is just stamped 33.
            if (version == 0) {
                db.execSQL(SocialMessageStore.CREATE_MESSAGE_TABLE);
                db.execSQL(SocialMessageStore.CREATE_MESSAGE_SYNC_TABLE);
                db.execSQL(SocialMessageStore.CREATE_DELETED_TABLE);
                db.execSQL(SocialCommentStore.CREATE_COMMENTS_TABLE);
                db.execSQL(SocialLikesStore.CREATE_LIKES_TABLE);
                db.execSQL(SocialHashTagStore.CREATE_HASHTAGS_TABLE);
                db.execSQL(TourStopProgressTable.CREATE_TABLE);
                db.execSQL(BotMessageTable.CREATE_TABLE);
            } else if (version < 33) {
                db.execSQL(SocialMessageStore.UPDATE_v33);
            }
            // The version is set inside the transaction. A failed step therefore keeps the old
            // number, and the migration runs again the next time the file is opened.
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
