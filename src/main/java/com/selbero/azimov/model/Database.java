package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.pojo.SyncFile;
import com.selbero.azimov.pojo.otto.ClearDBPrompt;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the database and handles updates
 */
public class Database {

    public static final String TAG = "com.selbero.azimov.model.Database";
    public static final String VERSION_SPACER = "_";

    /**
     * Notification of update
     */
    public interface OnModelInitializeListener {
        /**
         * Notification of kown local database availability. Will trigger a check for update
         *
         * @param isDatabaseAvailableLocally flag indicating local database availability
         */
        void databaseAvailableLocally(boolean isDatabaseAvailableLocally);

        /**
         * Notification of new local database waiting to be attached
         */
        void onNewDatabaseReady();

        /**
         * Notification of an error during the CHECK for database download
         *
         * @param message an error message
         */
        void onDatabaseDownloadError(String message);

        /**
         * Notification that we have to prompt the user for a confirmation to download the database
         *
         * @param download the url to request to download
         */
        void promptDownloadDatabase(String download);

        /**
         * Application error that advices user that the application is too old to display anymore
         */
        void onOldAppError();

        /**
         * Change to the progress notifications
         * @param progress progress in percent
         */
        void setDatabaseDownloadProgress(int progress);
    }

    /**
     * Keys and values of the database endpoint response
     */
    private static final String JSON_CONTENT = "content";
    private static final String JSON_TYPE = "type";
    private static final String JSON_TYPE_SQLITE = "sqlite";
    private static final String JSON_TYPE_CHANGELIST = "changelist";
    private static final String JSON_ERROR_CODE = "error_code";
    /**
     * Log prefix
     */
    private static final String LOG_PREFIX = "DATABASE :: ";
    /**
     * Lock guarding the copying and switching of database files
     */
    private static final Lock mLock = new ReentrantLock();
    public static final String PREF_WAITING_DB_URL_PROMPT = "pref_waiting_db_url_prompt";
    /**
     * Set of weak references to listeners that are waiting for the model to be initialized
     */
    private static final Set<OnModelInitializeListener> sDBListeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OnModelInitializeListener, Boolean>()));
    public static final String PREF_NEW_DATABASE_AVAILABLE = "com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE";
    /**
     * Preference carrying the time of the last database update check.
     */
    public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";
    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";
    /**
     * Flag indicating the database is being downloaded
     */
    private static boolean sDatabaseDownloading = false;

    /**
     * Key to keep internal version number in prefs
     * @return the version key
     */
    @NonNull
    private static String getVersionKey() {
        return "pref_version_number" + Model.getPid();
    }

    @NonNull
    private static String getDBPathKey() {
        // Path, version and language keys carry the pid, so each pid keeps its own values.
        return "db_path_key" + Model.getPid();
    }

    @NonNull
    private static String getDBLanguageKey() {
        return "db_language_key" + Model.getPid();
    }

    /**
     * Get the download status
     *
     * @return a flag indicating if the database is being downloaded
     */
    public static synchronized boolean isDatabaseDownloading() {
        return sDatabaseDownloading;
    }

    /**
     * Mark the database as being downloaded
     */
    public static synchronized void setDatabaseStatusDownloading() {
        Log.d(TAG, LOG_PREFIX + " set status downloading");
        sDatabaseDownloading = true;
    }

    /**
     * Mark the database as no longer being downloaded
     */
    public static synchronized void stopDatabaseStatusDownloading() {
        Log.d(TAG, LOG_PREFIX + " remove status downloading");
        sDatabaseDownloading = false;
    }

    /**
     * The database object to all objects connect from
     */
    private static volatile SqliteDB DB = new SqliteDB();

    /**
     * Holds a downloaded or copied database file waiting to be opened
     */
    private static final SyncFile sWaitingDB = new SyncFile();

    /**
     * Get a reference to the database object that connects to the local database
     *
     * @return the local database object
     */
    @Nullable
    public static SqliteDB getDB() {
        // check if db is open
        SqliteDB current = DB;
        // DB is volatile and may be replaced by another thread, so it is read once into a local
        // and all checks use that copy.
        boolean exists = current != null;
        if (!exists) {
            Log.i(TAG, "DB=null");
        }

        boolean open = false;
        SQLiteDatabase db = null;
        if (exists) {
            db = current.getSQLiteDatabase();
            exists = db != null;
            if (!exists) {
                Log.i(TAG, "DB.getSQLiteDatabase()=null");
            }
        }
        if (exists) {
            open = db.isOpen();
            if (!open) {
                Log.i(TAG, "DB.getSQLiteDatabase() is closed");
            }
        }

        exists = exists && open;
        if (!exists) {
            Log.i(TAG, "DB not ready, opening...");
            boolean attached = openDB();
            Log.i(TAG, "DB open=" + attached);
            if (!attached) {
                Log.i(TAG, "DB failed to open");
                // After a failed open, callers get null and must handle it. The next getDB call
                // tries to open again.
                DB = null;
            }
        }

        return DB;
    }

    /**
     * Utility method to quickly tell if the database is still in packaged db state or if it came
     * from an internet download source.
     * @return true if the pre-packaged database is available, false otherwise
     */
    @WorkerThread
    public static boolean isDbPackaged() {
        try {
            // getDatabaseVersion returns 0 when there is no database, no info row or a query
            // error, so each of those counts as packaged.
            return getDatabaseVersion() <= 0 ;
        } catch (Exception e) {
            // the version could not be read
            return false;
        }
    }


    /*
     * Internal structure to hold next db information, does not save until saveVersion called
     */
    static class NextDB {
        public final int version;
        public final File file;

        public NextDB(int version, File file) {
            this.version = version;
            this.file = file;
        }

        public void saveVersion() {
            Database.savePathVersionNumber(version);
        }
    }

    /**
     * Determines the file name for next database internal version
     * @return a database and its version number
     */
    public static NextDB getNextDB() {
        // With a stored counter of 3 this gives "<folder><pid>.sqlite_4". Nothing is saved until
        // saveVersion is called.
        int version = nextPathVersionNumber();
        File file = new File(getDatabaseFolder(Controller.getContext()) + getDatabaseName() + VERSION_SPACER + version);
        return new NextDB(version, file);
    }


    /**
     * Gets the expected dbPath
     * @return the path as expected for the db
     */
    public static File getExpectedDBPath() {
        int version =  pathVersionNumber();
        return new File(getDatabaseFolder(Controller.getContext()) + getDatabaseName() + VERSION_SPACER + version);
    }

    private synchronized static int nextPathVersionNumber() {
        // The default of 0 makes the first versioned file number 1.
        return PrefsGlobal.getInstance().get(getVersionKey(), 0) + 1;
    }

    private synchronized static int pathVersionNumber() {
        return PrefsGlobal.getInstance().get(getVersionKey(), 0);
    }

    private synchronized static void savePathVersionNumber(int version) {
        PrefsGlobal.getInstance().put(getVersionKey(), version);
    }

    private synchronized static String getDbLanguage() {
        return PrefsGlobal.getInstance().get(getDBLanguageKey(), Locale.getDefault().getLanguage());
    }

    private synchronized static void saveDbLanguage(String language) {
        PrefsGlobal.getInstance().put(getDBLanguageKey(), language);
    }

    /**
     * Remove up to one-back-of older dbs
     */
    public static void cleanUpOldDBs() {
        // Passing version - 1 keeps the current file and the one before it, e.g. at version 5
        // versions 4 and 5 stay and 3 and below are deleted.
        cleanUpOldDBs(pathVersionNumber()-1);
    }

    private static void cleanUpOldDBs(int currentVersion) {
        final String startOfFilename = Model.getPid() + ".sqlite";
        // Group 1 takes the digits after "<pid>.sqlite_". "<pid>.sqlite_2-journal" counts as
        // version 2, while "<pid>.sqlite" has no digits and is kept. Files that do not start with
        // the pid prefix are never touched, so databases of other pids survive.
        final Pattern pattern = Pattern.compile(Model.getPid() + "\\.sqlite_(\\d+).*");
        cleanUpOldDBs(currentVersion, startOfFilename, pattern);
    }

    public static void cleanUpOldDBs(int currentVersion, final String startOfFilename, final Pattern pattern) {
        File databases = new File(getDatabaseFolder(Controller.getContext()));
        FileFilter fileFilter = (pathname) -> {
            String filename = pathname.getName();
            boolean isOldDb = true;
            if ( filename.startsWith(startOfFilename) ){
                final Matcher matcher = pattern.matcher(filename);
                String found = "";
                if (matcher.find()) {
                    found = matcher.group(1);
                }

                // files without a version number are kept
                int version = Integer.MAX_VALUE;
                try {
                    version = Integer.parseInt(found);
                } catch (NumberFormatException e){
                }

                // Only strictly lower versions are deleted, e.g. with currentVersion 4 the files
                // for versions 1 to 3 go and 4 and above stay.
                isOldDb = version < currentVersion;

            } else {
                isOldDb = false;
            }

            return isOldDb;
        };

        // listFiles returns null when the folder does not exist or cannot be read, and then
        // nothing is deleted.
        File[] oldDbs = databases.listFiles(fileFilter);
        if ( oldDbs != null ) {
            for ( File file:oldDbs ){
                boolean delete = file.delete();
                Log.d(Database.TAG, file.getPath() + " is deleted? " + delete);
            }
        }
    }

    private static OnStringListener getDBDownloadListener(boolean forceFull) {

        OnStringListener onStringListener;
        if (Controller.getContext().getResources().getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable)) {
            onStringListener = legacyDatabaseOnStringListener(forceFull);
        } else {
            onStringListener = databaseOnStringListener(forceFull);
        }

        return onStringListener;
    }

    /**
     * Creates a listener for the onSuccess or onFailure of the ebApi endpoint for requesting
     * the database.
     * @param forceFull hint to the implementor to force a full download, not checking whether changelist
     *                  will suffice to update the database
     * @return the listener that updates database
     */
    @NonNull
    private static OnStringListener databaseOnStringListener(boolean forceFull) {
        return (boolean success, String result, boolean isNewThread) -> ThreadManager.getInstance().run(() -> {
            int errorCode = 0;
            Context context = Controller.getContext();
            JSONObject res = null;
            try {
                res = new JSONObject(result);
            } catch (JSONException e) {
                Log.d(TAG, LOG_PREFIX + e.getMessage());
            }
            if (success && res != null) {
                try {
                    // read database type if provided, an unknown type does nothing
                    String type = res.optString(JSON_TYPE, "");
                    // A missing content value throws and clears the downloading flag in the catch.
                    String url = res.getString(JSON_CONTENT);

                    if (forceFull) {
                        fullDBDownloadAvailable(url);
                    } else {
                        if (JSON_TYPE_SQLITE.equals(type)) {
                            errorCode = 0;
                        } else if (JSON_TYPE_CHANGELIST.equals(type)) {
                            errorCode = 1;
                        } else {
                            errorCode = -1;
                        }

                        // Here errorCode only encodes the type: 0 for sqlite, 1 for changelist, -1
                        // for unknown. An unknown type clears the flag and does nothing else. With
                        // forceFull the type is ignored.
                        switch (errorCode) {
                            case 0:
                                fullDBDownloadAvailable(url);
                                break;
                            case 1:
                                downloadChangeList(url);
                                break;
                            default:
                                stopDatabaseStatusDownloading();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, LOG_PREFIX + e.getMessage());
                    stopDatabaseStatusDownloading();
                }
            } else {
                if (null != res) {
                    // On the failure path errorCode holds the server's error_code. optInt gives 0
                    // when the key is absent, and a body that is not JSON leaves it 0, which leads
                    // to the generic error.
                    errorCode = res.optInt(JSON_ERROR_CODE);
                }
                // Only code 4016 is routed to onOldAppError. Every other code gets the generic
                // message.
                if (4016 == errorCode) {
                    onOldAppError();
                } else {
                    onDatabaseDownloadError(context.getString(R.string.error_database_unknown));
                }
                stopDatabaseStatusDownloading();
            }
        });
    }

    /**
     * A OnStringListener that interprets and downloads EB database format
     * @param forceFull a SQL answer is not run, the full database is downloaded instead
     * @return the OnStringListener for db requests
     * @deprecated use getDBDownloadListener()
     */
    @Deprecated
    private static OnStringListener legacyDatabaseOnStringListener(boolean forceFull) {
        return (boolean success, String result, boolean isNewThread) -> ThreadManager.getInstance().run(() -> {
            try {
                if (!success) {
                    // a failed request's body is an error text, not SQL
                    onDatabaseDownloadError(Controller.getContext().getString(R.string.error_database_unknown));
                    stopDatabaseStatusDownloading();
                    return;
                }
                // forceFull sets only the default. "DO NOTHING" still wins and stops the update,
                // and "FULL DOWNLOAD" always downloads in full.
                int action = forceFull ? 1 : -1;
                // Any text other than the two keywords is treated as a change list and run as SQL.
                // A null result throws here and ends in the catch, which clears the downloading
                // flag.
                switch (result) {
                    case "FULL DOWNLOAD":
                        action = 1;
                        break;
                    case "DO NOTHING":
                        action = 0;
                        break;
                }

                switch (action) {
                    case 0:
                        Log.d(TAG, "No schedule update");
                        stopDatabaseStatusDownloading();
                        break;
                    case 1:
                        Log.d(TAG, "Schedule update requires full database download");
                        String path = Controller.getContext().getResources().getString(R.string.API_legacy_database_path);
                        // The resource path carries a "{:pid:}" placeholder that is filled with
                        // the current pid.
                        path = path.replace("{:pid:}", Model.getPid());

                        // resolve the URL that points to the new database
                        Uri fullDbDownloadUrl = Uri.parse(EbApiEndpoint.getBaseUrl())
                            .buildUpon()
                            .path(path)
                            .build();

                        // start full download procedure
                        fullDBDownloadAvailable(fullDbDownloadUrl.toString());
                        break;
                    default:
                        Log.d(TAG, "Incremental schedule update...");
                        updateDbIncremental(result);
                        break;
                }
            } catch (Throwable t) {
                Log.e(TAG + ".checkForUpdate()", t.toString());
                stopDatabaseStatusDownloading();
            }
        });
    }

    /*
     * OPENING AND CLOSING DATABASE METHODS
     */

    /**
     * App initialization of the database
     *
     * @param context the context to initialize on
     */
    public static void init(Context context) {
        // The stored language defaults to the current one, so a fresh install does not wipe
        // anything. On a change, files, the copied-files flag, caches, prefs and the current pid
        // are all cleared.
        boolean isSameLanguage = Locale.getDefault().getLanguage().equals(Database.getDbLanguage());
        if(!isSameLanguage){
            // If language applied in application has changed since last download then delete all and download again
            Database.deleteAllDatabases(context);
            PrefsGlobal.getInstance().remove("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED");
            PrefsCache.getInstance().clearPrefsCache();
            Prefs.clear();
            Model.clearCurrentPid();
        }
        String pid = XomoAPI.DEBUG_PID;
        // A debug pid takes priority. The resource pid is used only when the multi-database picker
        // is off, otherwise the pid is left to be chosen.
        if (null == pid && !context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
            pid = context.getString(R.string.pid);
        }
        if (pid != null) {
            Model.setPid(pid);
        }
        // Nothing is staged at startup until checkDatabaseAvailableAppStart or a download sets it.
        sWaitingDB.setFile(null);
    }

    /**
     * Deletes the whole database folder
     */
    public static void deleteAllDatabases(Context context) {
        File dbs = new File(getDatabaseFolder(context));
        if( dbs.exists() ) {
            FileUtil.delete(dbs);
        }
    }

    public static String getDatabaseFolder(Context context) {
        return Model.getAppFolder(context) + File.separator + "databases" + File.separator;
    }

    public static String getDatabaseName() {
        return Model.getPid() + ".sqlite";
    }

    public static boolean deleteCurrentDatabase() {
        return getDatabasePathFile().delete();
    }

    @NonNull
    private static String getDBPathBase(Context context) {
        return getDatabaseFolder(context) + getDatabaseName();
    }

    private static File getCachedDBPathFile(Context context) {
        return new File(getDBPathBase(context));
    }

    public static File getDatabasePathFile() {
        String s = PrefsGlobal.getInstance().get(getDBPathKey(), "");
        return new File(s);
    }

    private static void setDBPath(String path) {
        PrefsGlobal.getInstance().put(getDBPathKey(), path);
    }

    @WorkerThread
    public static int getDatabaseVersion() {
        int dbVersion = 0;
        SqliteDB db = getDB();
        if (db != null) {
            try {
                // Only the row with serial 1 carries the version. 0 is returned if that row is
                // absent.
                Cursor cursor = db.query("SELECT db_version FROM info WHERE serial = 1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dbVersion = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(Database.TAG,"Database error", e);
            }
        }

        return dbVersion;
    }

    /**
     * Checks if the app has a db that is ready to be attached on application startup
     *
     * @return a flag indicating if a database was found
     */
    @WorkerThread
    public static boolean checkDatabaseAvailableAppStart(Context context) {

        File existingDbPath = getDatabasePathFile();
        boolean isDatabaseAvailable = isDatabaseAvailable(existingDbPath);
        // The db I last opened (database.sqlite_{version}) is corrupted, just delete it
        if ( !isDatabaseAvailable && existingDbPath.exists() ){
            // An unusable last-opened file is removed so the steps below can replace it.
            existingDbPath.delete();
        }

        // try to use what we may have cached in the mean time db
        File expectedDbPath = getExpectedDBPath();
        // The expected path is built from the saved version counter. When it differs from the last
        // opened path, a valid file there is staged to be opened later instead of being opened
        // now.
        if ( !expectedDbPath.equals(existingDbPath) ) {
            boolean expectedExists = isDatabaseAvailable(expectedDbPath);
            if (expectedExists) {
                isDatabaseAvailable = true;
                sWaitingDB.setFile(expectedDbPath);
            } else if (expectedDbPath.exists()) {
                expectedDbPath.delete();
            }
        }

        // we have no database waiting to be ready to be opened, try to open pre-packaged
        if (!isDatabaseAvailable) {
            // tryLock does not wait. If another thread is copying or switching files, the asset
            // copy is skipped and this returns false instead of blocking startup.
            if (mLock.tryLock()) {
                try {
                    copyAssetsDatabases(context);
                    File cachedPath = getCachedDBPathFile(context);

                    // if it is present, try to rename it and check if we have valid database.sqlite
                    NextDB nextDB = getNextDB();
                    File databasePathFile = nextDB.file;
                    // The copied asset is moved to the next versioned name. The counter is saved
                    // only after the file validates, so an invalid copy does not advance it.
                    boolean isRenamed = cachedPath.renameTo(databasePathFile);
                    if (isRenamed && databasePathFile.exists()) {
                        Log.i(TAG, "Database exists: " + databasePathFile);

                        isDatabaseAvailable = isDbValid(databasePathFile);
                        if (isDatabaseAvailable) {
                            sWaitingDB.setFile(databasePathFile);
                            nextDB.saveVersion();
                        } else {
                            // Delete invalid existing database
                            databasePathFile.delete();
                        }
                        Log.i(TAG, isDatabaseAvailable ? "Existing database is valid." : "Existing database is invalid.");
                    } else {
                        Log.i(TAG, "No database found at " + databasePathFile);
                    }
                } finally {
                    mLock.unlock();
                }
            }

        }
        return isDatabaseAvailable;
    }

    private static boolean isDatabaseAvailable(File file) {
        return file.exists() && isDbValid(file);
    }

    /**
     * Function which copies existing db to database folder.
     * Must not return before copying has ended or new data will be deleted
     * (mLock to ensure no execution before copy has ended)
     * Only run until a database has been installed
     */
    private static void copyAssetsDatabases(Context context) {
        AssetManager assetManager = context.getAssets();
        final String databaseFolder = getDatabaseFolder(context);
        File databaseFolderFile = new File(databaseFolder);
        if (databaseFolderFile.exists() || databaseFolderFile.mkdirs()) {
            try {
                final String[] files = assetManager.list("databases");
                for (String filename : files) {
                    File output = new File(databaseFolder + filename);
                    // Every asset under databases/ is written over any file of the same name. Only
                    // one named "<pid>.sqlite" is picked up afterwards.
                    FileUtil.writeInputToFile(assetManager.open("databases/" + filename), output);
                }
            } catch (IOException e) {
                Log.d(TAG + ".copyAssetsDatabases()", "Failed to copy assets DB");
            }
        } else {
            Log.i(Database.TAG, "copyAssetsDatabases: Create folder failed: " + databaseFolderFile);
        }
    }

    /**
     * Open the database and notify the entire application that it should run a full attach if
     * we finished attachment.
     * Must be run on UIThread to ensure synchronization of queries and db detachment
     * @param context a context to perform the action in
     * @return a flag indicating if we opened the database successfully
     */
    @UiThread
    public static boolean openAvailableDatabase(Context context) {
        boolean isDbOpen = false;

        mLock.lock();
        try {
            boolean dbUpdated = false;
            // check if we are switching dbs currently and open it at correct path
            File newDbPathFile = sWaitingDB.getFile();
            // The staged file becomes the current path only if it still validates. dbUpdated then
            // tells the access-restriction reset and postOpenDatabase that a new file was switched
            // in.
            if (newDbPathFile != null && newDbPathFile.exists()) {
                boolean isValid = isDbValid(newDbPathFile);
                if (isValid) {
                    String nextPath = newDbPathFile.getPath();
                    Log.d(TAG, LOG_PREFIX + " setting next db path to " + nextPath);
                    dbUpdated = true;
                    setDBPath(nextPath);
                } else {
                    boolean delete = newDbPathFile.delete();
                    Log.d(TAG, LOG_PREFIX + " new invalid database is removed " + delete);
                }
            }

            File path = getDatabasePathFile();
            Log.d(TAG, LOG_PREFIX + " opening " + path.toURI());
            // Whatever path is now stored gets opened. An invalid file at that path is deleted, so
            // the next start falls back to the expected path or the packaged asset.
            if (path.exists() && isDbValid(path)) {
                isDbOpen = openDB();
                Log.d(TAG, LOG_PREFIX + " Database is attached? " + isDbOpen);

                if (isDbOpen) {
                    boolean isAttachDB = AttendeeApi.getInstance().attachDB();
                    Log.d(TAG, LOG_PREFIX + " AttendeeDB is attached ? " + isAttachDB);

                    // update the database access restriction values
                    DatabaseAccessRestrictionUpdater update = new DatabaseAccessRestrictionUpdater();
                    update.resetTable(dbUpdated);

                    // notify complete database open and clean up old
                    Model.postOpenDatabase(context, dbUpdated);
                    // This call passes the current version itself, so after a successful open only
                    // the current numbered file and unnumbered files remain.
                    cleanUpOldDBs(Database.pathVersionNumber());
                }
            } else {
                boolean delete = path.delete();
                Log.d(TAG, LOG_PREFIX + " database is not valid and was removed " + delete);
            }

            // clean up info about new available db.
            sWaitingDB.setFile(null);

        } finally {
            // The staged reference is cleared inside the try even if opening failed, so a bad
            // staged file is not retried on the next call.
            mLock.unlock();
        }

        return isDbOpen;
    }

    /**
     * Checks whether the Database is to be replaced but no longer opened so that if it is present
     * we don't have to start another DB request to convert it.
     *
     * @return true if a Database is waiting to be opened
     */
    public static boolean isNewDatabaseAvailable() {
        File newDB = sWaitingDB.getFile();
        return newDB != null && newDB.exists();
    }

    public static boolean openDB() {
        Log.i(Database.TAG, "Opening database");
        boolean openDB = false;
        File dbPath = getDatabasePathFile();
        if (dbPath.exists()) {
            try {
                // The reference is replaced with a fresh, unopened SqliteDB before opening. If
                // open throws, DB stays unopened, and getDB then sets it to null.
                close();
                DB = new SqliteDB();
                DB.open(dbPath);

                Log.i(Database.TAG, "Database open");
                openDB = true;
            } catch (Throwable t) {
                Log.w(TAG + ".openDB()", t.toString());
                openDB = false;
            }
        }

        return openDB;
    }

    public static void close() {
        // create a new, non-opened db
        DB = new SqliteDB();
    }

    /**
     * First download of the database, may be waiting for the user input if it is not on a wifi network.
     */
    public static void fullDBDownloadAvailable(String databaseUrl) {
        Context context = Controller.getContext();
        // Off Wi-Fi the user is asked first unless the config skips the dialog. The flag is
        // cleared so that the download started from the prompt passes the guard.
        if (!NetworkUtil.isWifiNetwork(context) && !CONFIG.skipDownloadDbDialogOnWifi()) {
            // ask the user before downloading
            stopDatabaseStatusDownloading();
            promptDownloadDatabase(databaseUrl);
        } else {
            downloadDBNoNetworkCheck(databaseUrl);
        }
    }

    public static void downloadDBNoNetworkCheck(String databaseUrl) {
        boolean firstDownload = false;

        // no database version yet means this is the first download
        int databaseVersion = getDatabaseVersion();
        // A version of 0 means no readable local schedule. Only then is the free-space check run
        // and a failure reported to the user.
        if (databaseVersion == 0) {
            firstDownload = true;
        }

        downloadDb(databaseUrl, firstDownload);
    }

    private static void promptDownloadDatabase(String databaseUrl) {
        // The URL is stored so a pending prompt can be shown again later. downloadDb removes it.
        Prefs.getInstance().put(PREF_WAITING_DB_URL_PROMPT, databaseUrl);

        Util.runOnUiThread(() -> {
            synchronized (sDBListeners) {
                for (OnModelInitializeListener listener : sDBListeners) {
                    if (listener != null) {
                        listener.promptDownloadDatabase(databaseUrl);
                    }
                }
            }
        });
    }

    /**
     * Opens the file and runs a quick integrity check on it
     */
    public static boolean isDbValid(File path) {
        SqliteDB tmpDB = new SqliteDB();
        boolean isValid;
        try {
            Log.d(TAG, LOG_PREFIX + " running  validity check");
            tmpDB.open(path);
            tmpDB.query("SELECT * FROM info").close();
            Cursor cursorPragma = tmpDB.query("PRAGMA QUICK_CHECK");
            cursorPragma.moveToFirst();
            String isPragmaOk = cursorPragma.getString(0);
            isValid = TextUtils.equals("ok", isPragmaOk);
            Log.d(TAG, LOG_PREFIX + " DB is valid ?" + isPragmaOk);
            cursorPragma.close();
            tmpDB.close();
        } catch (Throwable t) {
            Log.e(TAG, LOG_PREFIX + " FAILED valid check for " + path, t);
            tmpDB.close();
            isValid = false;
        }

        return isValid;
    }

    /* ***** CHECK FOR UPDATES ROUTINE *******/

    private static boolean isEnoughFreeSpaceAvailable() {
        final String state = Environment.getExternalStorageState();
        File path = null;
        long freeSpaceNeeded;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 104857600 bytes is 100 × 1024 × 1024.
            freeSpaceNeeded = 104857600L;
            try {
                path = Environment.getExternalStorageDirectory();
            }
            // path stays null, no space is reported
            catch (IllegalArgumentException e) {
            }
        } else {
            // 62914560 bytes is 60 × 1024 × 1024.
            freeSpaceNeeded = 62914560L;
            path = Environment.getDataDirectory();
        }

        boolean enoughFreeSpaceAvailable = false;
        if (path != null) {
            StatFs stat = new StatFs(path.getPath());
            stat.restat(path.getAbsolutePath());
            long blockSize = Reflect.getBlockSize(stat);
            long availableBlocks = Reflect.getAvailableBlocks(stat);
            // Available bytes are blocks times block size, e.g. 25600 blocks of 4096 bytes is
            // 104857600, which is not strictly greater than the external threshold and fails.
            long sdAvail = availableBlocks * blockSize;
            enoughFreeSpaceAvailable = sdAvail > freeSpaceNeeded;
        }

        return enoughFreeSpaceAvailable;
    }

    public static void checkForUpdate(Context context, OnModelInitializeListener listener) {
        checkForUpdate(context, listener, false);
    }

    /**
     * Checks whether we need to update, that is, now - lastChecked value is greater than time defined
     * in the CONFIG, last waiting database, and whether we need to download database if it is not available or forced
     *
     * @param context the context on which we should be checking update for
     * @param forceFull flag indicating if we should just download the full database
     * @param listener the listener to notify of the process
     */
    public static void checkForUpdate(Context context, OnModelInitializeListener listener, boolean forceFull) {
        if (listener != null) {
            // The listener is added before the early returns below, so a caller that arrives while
            // a download is already running still gets that download's notifications. The set
            // holds listeners weakly, so the caller must keep its own reference or the listener
            // may vanish before it is notified.
            synchronized (sDBListeners) {
                // prevent duplications in the listeners set
                sDBListeners.add(listener);
            }
        }

        // the check and the set are one step, so two threads cannot both start a check
        synchronized (Database.class) {
            // The static synchronized status methods lock the same Database.class monitor, so
            // these calls re-enter it. The test and the set run as one step, and two callers
            // cannot both pass and start parallel requests. A staged file in sWaitingDB also
            // blocks a new check until it has been opened.
            if (isDatabaseDownloading() || sWaitingDB.hasWaiting()) {
                return;
            }

            setDatabaseStatusDownloading();
        }
        boolean noWaitingNewDB = noNewDbWaiting();
        boolean hasDB = getDatabasePathFile().exists();
        boolean timeToCheckForDb = checkIfTimeElapsedForDBCheck();

        // A check goes ahead when the delay has elapsed and nothing is staged. Otherwise it goes
        // ahead only if there is no database file at all or a full download is forced.
        if (!timeToCheckForDb || !noWaitingNewDB) {

            if (!hasDB) {
                // fall through - do download anyway
            } else if ( forceFull ){
                // fall through - do download anyway
            } else {
                // If no update or no waiting db
                stopDatabaseStatusDownloading();
                return;
            }
        }

        Log.i(TAG, "Checking for update...");
        // The check time is stamped before the request is sent, so calls arriving during the delay
        // window return early even if this request later fails.
        setNewDbChecked();

        // if no internet we can't check for new updates.
        // error and retry anyway
        if (!NetworkUtil.isInternetConnected()) {
            stopDatabaseStatusDownloading();
            onDatabaseDownloadError(context.getString(R.string.discover_click_to_retry));

        } else {
            // get a listener for the query
            OnStringListener dbStringListener = getDBDownloadListener(forceFull);

            // trigger an async query for the new database
            XomoAPI.dbChangeListAsync(Model.getPid(), getDatabaseVersion(), forceFull, dbStringListener);
        }
    }

    /**
     * Notifies that the app version is old and should be upgraded
     */
    private static void onOldAppError() {
        Util.runOnUiThread(() -> {
            synchronized (sDBListeners) {
                for (OnModelInitializeListener listener : sDBListeners) {
                    if (listener != null) {
                        listener.onOldAppError();
                    }
                }
            }
        });
    }

    private static void downloadChangeList(String url) {
        EbApiRequest.with(Controller.getContext(), url)
            .asGet()
            .withStringListener((boolean successIncremental, String incremental, boolean newThread) -> {
                if (successIncremental) {
                    updateDbIncremental(incremental);
                } else {
                    onDatabaseDownloadError(Controller.getContext().getString(R.string.error_database_unknown));
                    stopDatabaseStatusDownloading();
                }
            })
            .startRequest();
    }

    /**
     * Updates the database incrementally.
     */
    public static void updateDbIncremental(String incremental) {
        Context context = Controller.getContext();
        // Splits on the separator ";;;;;" and swallows any newlines around it, e.g.
        // "Q1\n;;;;;\nQ2" gives ["Q1", "Q2"]. Empty pieces are skipped below.
        String[] queries = incremental.split("\n*;;;;;\n*");
        int queryNumber = 1;
        boolean updateSuccess = false;
        SqliteDB db = getDB();
        if (db != null) {
            // All change-list statements run in one transaction, so a failure in any of them rolls
            // back the whole batch. The version read inside the try is used only for the log
            // lines.
            db.beginTransaction();
            int currentDbVersion = -1;
            try {
                currentDbVersion = getDatabaseVersion();
                int queriesCount = queries.length;
                for (String query : queries) {
                    // Progress is reported before each statement runs, e.g. with 4 statements it
                    // reports 25, 50, 75 and 100.
                    notifyProgressChange((queryNumber * 100)/queriesCount);
                    queryNumber++;
                    if ( !TextUtils.isEmpty(query) ){
                        db.execSQL(query);
                    }
                }

                db.setTransactionSuccessful();
                updateSuccess = true;
            } catch (Exception e) {
                Log.d(TAG, "Error while executing incremental database update (query, current=" + currentDbVersion + ")");
            } finally {
                // always close the transaction
                try {
                    db.endTransaction();
                } catch (IllegalStateException e) {
                    Log.d(TAG, "Error while executing incremental database update (endTransaction, current=" + currentDbVersion + ")");
                }
            }
        }

        // flag the download that we are done
        stopDatabaseStatusDownloading();

        if (updateSuccess) {
            Log.i(TAG, "Incremental schedule update successful");

            Model.postOpenDatabase(context, true);
            onNewDatabaseReady();
        } else {
            onDatabaseDownloadError("Incremental update skipped");
            // The downloading flag was cleared just above, so this forced full check is not
            // rejected by the guard in checkForUpdate. Any failed or skipped incremental update
            // falls back to a full download.
            checkForUpdate(context, null, true);
        }
    }

    /**
     * Clear the information about the last dbupdate check to force a full check
     */
    public static void clearDBTimeCheck() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }

    /**
     * Determine if it is time to check for database updates
     *
     * @return a flag indicating that the amount of time since prior check exceeds the configured delay duration
     */
    private static boolean checkIfTimeElapsedForDBCheck() {
        final int checkDelayMilliseconds = CONFIG.databaseCheckMinDelaySeconds() * 1000;
        // The delay is added to the last stored check time. A stored 0 makes any current time
        // count as elapsed. The seconds-to-milliseconds product is an int, so settings above
        // 2147483 seconds overflow it.
        return System.currentTimeMillis() > PrefsCache.getInstance().get(DB_PREFS_KEY_LASTCHECKUPDATE, 0L) + checkDelayMilliseconds;
    }

    /**
     * Verify that we have no new waiting db
     *
     * @return a flag indicating we are not currently waiting for a database
     */
    private static boolean noNewDbWaiting() {
        File newDbPathFile = sWaitingDB.getFile();
        return newDbPathFile == null || !newDbPathFile.exists();
    }

    /**
     * Attempts database download if the url is not empty.
     *
     * @param databaseUrl the url of the new database
     * @param firstDbDownload a flag indicating that the download was triggered the first time
     */
    public static void downloadDb(String databaseUrl, boolean firstDbDownload) {
        // An empty URL does nothing at all.
        if( !TextUtils.isEmpty(databaseUrl) ) {
            // remove any prior prompts
            Prefs.getInstance().remove(PREF_WAITING_DB_URL_PROMPT);
            // Removes any pending prompt before the download starts.
            BusProvider.post(new ClearDBPrompt());

            Context context = Controller.getContext();

            Log.i(TAG, "downloadDb(): first db download? " + firstDbDownload);
            setDatabaseStatusDownloading();
            if (!NetworkUtil.isInternetConnected()) {
                if (firstDbDownload) {
                    // have to alert the user we could not acquire their schedule
                    onDatabaseDownloadError(context.getString(R.string.internet_connection_required_schedule));
                }
                stopDatabaseStatusDownloading();
            } else {
                // Free space is checked only for a first download.
                setNewDbChecked();

                // this is a download of a new database, so check if we have enough space
                if (firstDbDownload && !isEnoughFreeSpaceAvailable()) {
                    // have to alert user that they cannot download a schedule
                    onDatabaseDownloadError(context.getString(R.string.could_not_download_database_free_space));
                    stopDatabaseStatusDownloading();
                } else {

                    // Reuses the unsaved next version name, so a file left by an earlier invalid
                    // attempt is overwritten.
                    NextDB nextDB = getNextDB();
                    File nextDbFile = nextDB.file;

                    // download the actual database
                    XomoAPI.dbContentAsync(
                        context,
                        nextDbFile,
                        databaseUrl,
                        (long progress, long size) -> notifyProgressChange((int) ((progress * 100) / size)),
                        (success) -> {
                            // after the download completes, validate the downloaded file
                            boolean isValid = isDbValid(nextDbFile);

                            // If we use legacy database endpoint we have to try inject pid and check if it is valid after that
                            if (isValid && Controller.getContext().getResources().getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable)) {
                                isValid = legacyDbPostDownload(nextDbFile);
                            }

                            // when db is valid and download succeeded then save it
                            if (success && isValid) {
                                // The language is saved only after a valid download. init compares
                                // against it, so a change of device language before this point
                                // wipes and refetches everything.
                                saveDbLanguage(Locale.getDefault().getLanguage());
                                // Set db waiting for attaching it
                                sWaitingDB.setFile(nextDbFile);
                                // The counter advances only for a valid, successful download.
                                // Otherwise the next download reuses the same file name.
                                nextDB.saveVersion();
                            }

                            // effectively final copy for the lambda below
                            final boolean isValid2 = isValid;
                            // The flag is cleared on the download callback thread, before the UI
                            // notifications run.
                            stopDatabaseStatusDownloading();

                            // Listener callbacks and the check reset are posted to the main
                            // thread. A failed update that is not the first download stays silent
                            // here.
                            Handler handle = new Handler(Looper.getMainLooper());
                            handle.post(() -> {
                                if (success) {
                                    if (isValid2) {
                                        // notify model that we have a database ready to be opened
                                        onNewDatabaseReady();
                                    } else if (firstDbDownload) {
                                        // display the error in the case we actually downloaded the database on the UIThread
                                        onDatabaseDownloadError("Schedule not valid");
                                    }
                                } else if (firstDbDownload) {
                                    onDatabaseDownloadError(Controller.getContext().getString(R.string.schedule_update_database_error));
                                }

                                /*
                                 * Reset lastChecked on an invalid db, so we can check again
                                 */
                                if (!isValid2) {
                                    // Clearing the check time lets the next checkForUpdate run at
                                    // once instead of waiting out the delay.
                                    resetNewDbChecked();
                                }
                            });
                        }
                    );
                }
            }
        }
    }

    /**
     * Runs the pid injection sql from the assets on a downloaded db
     *
     * @param path the path to the db to inject text into
     * @return true if the sql file could be read and the db opened
     * @deprecated only used with the legacy database endpoint
     */
    @Deprecated
    private static boolean legacyDbPostDownload(File path) {

        boolean dbValid;
        final Context context = Controller.getContext();

        SqliteDB tmpDB = new SqliteDB();
        try {

            InputStream inputStream = context.getResources().getAssets().open("inject_pid.sql");
            String upgradeSql = DataUtil.stringFromStream(inputStream);
            Log.d(TAG, LOG_PREFIX + " running sql upgrade injection");

            tmpDB.open(path);

            // Statements are split on ";" followed by a newline. Pieces that start with "--" and
            // empty pieces are skipped.
            String[] queries = upgradeSql.split(";\\n");
            int queriesCount = queries.length;
            int queryNumber = 1;
            for (String query : queries) {
                notifyProgressChange((queryNumber++ * 100) / queriesCount);
                try {
                    // skip empty queries and sql comments
                    if (!TextUtils.isEmpty(query) && !query.startsWith("--")) {
                        tmpDB.execSQL(query.trim());
                    }
                } catch (SQLException e) {
                    // A failing statement is only logged, so the result is still true. It is false
                    // only when the asset cannot be read or the file cannot be opened.
                    Log.d(TAG, LOG_PREFIX + e.getMessage());
                }
            }

            tmpDB.close();
            dbValid = true;

        } catch (IOException | SQLException e) {
            Log.d(TAG, LOG_PREFIX + e.getMessage());
            dbValid = false;
        }

        return dbValid;
    }

    private static void onDatabaseDownloadError(String message) {
        Util.runOnUiThread(() -> {
            // Notifications run on the UI thread and iterate while holding the set's lock, as a
            // synchronized set requires. An error ends the request and empties the set, so
            // listeners must register again.
            synchronized (sDBListeners) {
                for (OnModelInitializeListener listener : sDBListeners) {
                    if (listener != null) {
                        listener.onDatabaseDownloadError(message);
                    }
                }
                // once the database download fails, clear all listeners, they should retry
                sDBListeners.clear();
            }
        });
    }

    private static void onNewDatabaseReady() {
        Util.runOnUiThread(() -> {
            synchronized (sDBListeners) {
                for (OnModelInitializeListener listener : sDBListeners) {
                    if (listener != null) {
                        listener.onNewDatabaseReady();
                    }
                }
                // once the request is complete we can remove all the listeners
                sDBListeners.clear();
            }
        });
    }

    private static void notifyProgressChange(int progress) {
        Util.runOnUiThread(() -> {
            // Progress, prompt and old-app notifications leave the set in place. Only errors and a
            // ready database clear it.
            synchronized (sDBListeners) {
                for (OnModelInitializeListener listener : sDBListeners) {
                    if (listener != null) {
                        listener.setDatabaseDownloadProgress(progress);
                    }
                }
            }
        });
    }

    /**
     * A listener that is not removed still drops out once it is garbage collected.
     */
    public static void removeModelInitializeListener(OnModelInitializeListener listener) {
        if (listener != null) {
            synchronized (sDBListeners) {
                sDBListeners.remove(listener);
            }
        }
    }

    /**
     * Marks the time that the database update was checked
     */
    private static void setNewDbChecked() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, System.currentTimeMillis());
    }


    /**
     * Resets the update check so we will check and download the database next time
     */
    private static void resetNewDbChecked() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }

    public static boolean isDBOpened() {
        SqliteDB current = DB;
        // Reads the volatile field once, so the checks apply to a single instance.
        return current != null && current.getSQLiteDatabase() != null && current.getSQLiteDatabase().isOpen();
    }
}
