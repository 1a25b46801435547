/*
 * Caches the events of the multi-event catalog in a local SQLite file and reads them back for the
 * event picker. refreshPids replaces one list, featured or not, inside a transaction. getPids
 * returns both lists from one ordered query, filtered by the coming-soon preference.
 * getStringFromPid reads a single column of one cached event. The nested CacheDb helper is one
 * shared instance for this table and CachePidCategoryTable, and it creates both tables when
 * cache.db is first made.
 */
package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The events (pids) of the multi-event catalog, cached in the app's cache database; featured = 1
 * for the featured list, 0 for the others.
 */
public class CachePidTable {

    private static final String TAG = "com.selbero.azimov.model.baseDb.CachePidTable";

    public static final String TABLE = "pid_cache";

    /**
     * Names that getStringFromPid accepts; they match the columns of CREATE_TABLE.
     */
    private static final List<String> COLUMNS = Arrays.asList("pid", "title", "active", "start_date",
            "end_date", "city", "country", "gps_lat", "gps_lng", "picture", "description", "website",
            "picture_thumb", "background_image", "venue", "original_code", "original_id",
            "registration_link", "store_link", "category", "password_reset_page_url", "extra",
            "auth_url", "auth_token", "login_required", "featured");

    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (pid TEXT, title TEXT, "
            + "active INTEGER, start_date TEXT, end_date TEXT, city TEXT, country TEXT, gps_lat TEXT, "
            + "gps_lng TEXT, picture TEXT, description TEXT, website TEXT, picture_thumb TEXT, "
            + "background_image TEXT, venue TEXT, original_code TEXT, original_id TEXT, "
            + "registration_link TEXT, store_link TEXT, category INTEGER, password_reset_page_url TEXT, "
            + "extra TEXT, auth_url TEXT, auth_token TEXT, login_required INTEGER, featured INTEGER)";

    private static CachePidTable sInstance;

    private final CacheDb mDb;

    private CachePidTable(Context context) {
        mDb = CacheDb.getInstance(context);
    }

    /**
     * After the first call the same instance is returned, whatever context is passed.
     */
    public static synchronized CachePidTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CachePidTable(context);
        }
        return sInstance;
    }

    /**
     * Replaces the cached pids of that list (featured 1 or 0) with the given ones.
     */
    public void refreshPids(List<Pid> pids, int featured) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only rows of this list are deleted, so refreshing the featured list keeps the other
            // list, and the reverse. If an insert throws, the transaction ends without success and
            // the old rows stay.
            db.delete(TABLE, "featured = ?", new String[]{String.valueOf(featured)});
            for (Pid pid : pids) {
                ContentValues v = new ContentValues();
                v.put("pid", pid.getId());
                v.put("title", pid.getTitle());
                v.put("active", pid.getActive());
                v.put("start_date", pid.getStart_date());
                v.put("end_date", pid.getEnd_date());
                v.put("city", pid.getCity());
                v.put("country", pid.getCountry());
                v.put("gps_lat", pid.getGps_lat());
                v.put("gps_lng", pid.getGps_lng());
                v.put("picture", pid.getImage());
                v.put("description", pid.getDescription());
                v.put("website", pid.getWebsite());
                v.put("picture_thumb", pid.getThumbImage());
                v.put("background_image", pid.getBackgroundImage());
                v.put("venue", pid.getVenue());
                v.put("original_code", pid.getOriginal_code());
                v.put("original_id", pid.getOriginal_id());
                v.put("registration_link", pid.getRegistration_link());
                v.put("store_link", pid.getStore_link());
                v.put("category", pid.getCategory());
                v.put("password_reset_page_url", pid.getPassword_reset_page_url());
                v.put("extra", pid.getExtra());
                v.put("auth_url", pid.getAuth_url());
                v.put("auth_token", pid.getAuth_token());
                // The boolean is stored as 1 or 0 in the INTEGER column.
                v.put("login_required", pid.isLoginRequired() ? 1 : 0);
                v.put("featured", featured);
                db.insert(TABLE, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cached pids, featured first, each list by start date; inactive ("coming soon") pids only
     * while Prefs' show coming soon pids is on.
     */
    public List<Pid> getPids() {
        List<Pid> pids = new ArrayList<>();
        boolean comingSoon = Prefs.getInstance().getShowComingSoonPids();
        // Featured rows (1) come before the others. Within each list start_date sorts as text, and
        // title breaks ties. Only the six columns the picker uses are read, so the other Pid
        // fields stay unset.
        Cursor c = mDb.getReadableDatabase().rawQuery("SELECT pid, title, start_date, end_date, city, original_id FROM "
                + TABLE + (comingSoon ? "" : " WHERE active <> ?") + " ORDER BY featured DESC, start_date, title",
                comingSoon ? null : new String[]{"0"});
        try {
            while (c.moveToNext()) {
                Pid pid = new Pid();
                pid.setId(c.getString(0));
                pid.setTitle(c.getString(1));
                pid.setStart_date(c.getString(2));
                pid.setEnd_date(c.getString(3));
                pid.setCity(c.getString(4));
                pid.setOriginal_id(c.getString(5));
                pids.add(pid);
            }
        } finally {
            c.close();
        }
        return pids;
    }

    /**
     * A column of the cached pid (e.g. "picture_thumb"), or null when unknown.
     */
    @Nullable
    public String getStringFromPid(String pid, String column) {
        // The column name goes into the SQL text instead of being bound, so only names from
        // COLUMNS reach the query. Any other name returns null without querying.
        if (!COLUMNS.contains(column)) {
            return null;
        }
        Cursor c = null;
        try {
            c = mDb.getReadableDatabase().rawQuery(
                    "SELECT " + column + " FROM " + TABLE + " WHERE pid = ? LIMIT 1", new String[]{pid});
            // Returns null when no row has that pid. LIMIT 1 keeps a single row if the pid is
            // cached in both lists.
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            Log.e(TAG, "getStringFromPid", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Nullable
    public String getOriginalCodeFromPid(String pid) {
        return getStringFromPid(pid, "original_code");
    }

    /**
     * The app's cache database (catalog of events and categories).
     */
    static class CacheDb extends SQLiteOpenHelper {

        private static CacheDb sDb;

        /**
         * The application context is kept when there is one, so the singleton does not hold on to
         * the caller's Activity.
         */
        static synchronized CacheDb getInstance(Context context) {
            if (sDb == null) {
                sDb = new CacheDb(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return sDb;
        }

        private CacheDb(Context context) {
            super(context, "cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when cache.db is first created, and makes both cache tables at once.
            db.execSQL(CREATE_TABLE);
            db.execSQL(CachePidCategoryTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
