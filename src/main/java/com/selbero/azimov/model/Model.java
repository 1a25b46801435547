package com.selbero.azimov.model;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.otto.DbInitTaskedFinished;
import com.selbero.azimov.pojo.ScreenHelper;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A container for the current configuration model of the active application.
 * <p/>
 * Currently contains static members only.
 */
public class Model {

    private static final String TAG = "Model";
    /**
     * DEBUG MODE, NOT SHIPPED ENABLED
     */
    public static boolean DEBUG_MODE = false;

    public static final String PREFS_LAST_VERSION_CODE = "lastversioncode";

    // The current database name/version
    public static final String DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID = "currentPidOriginalId";

    public final static String PREF_CACHED_FILES_COPIED = "com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED";

    // The current application folder
    private static String sAppFolder;

    /**
     * Listeners for the database update completed event.
     */
    private final static Set<OnDatabaseUpdateCompleteListener> sOnDBUpdateCompleteListeners
            = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OnDatabaseUpdateCompleteListener, Boolean>()));

    /**
     * Get the current Client ID.
     */
    public static String getCID(Context context) {
        return context.getString(R.string.cid);
    }


    /**
     * Get the current PID
     */
    public static String getPid() {
        return PrefsGlobal.getInstance().get("currentDbName", Controller.getContext().getString(R.string.pid));
    }

    /**
     * Set the current PID
     */
    public static void setPid(final String pid) {
        PrefsGlobal.getInstance().put("currentDbName", pid);
    }

    /**
     * Set the current PID original id
     */
    public static void setPidOriginalId(final String originalId) {
        PrefsGlobal.getInstance().put("currentPidOriginalId", originalId);
    }

    /**
     * Get the current PID original id
     */
    public static String getPidOriginalId() {
        return PrefsGlobal.getInstance().get("currentPidOriginalId", "");
    }

    /**
     * Clear the current PID
     */
    public static void clearCurrentPid() {
        PrefsGlobal.getInstance().remove("currentDbName");
    }

    /**
     * Get the file system path to the application folder.
     * <p/>
     * Prefer external storage when available. Fall back on internal memory when
     * external storage is not available or has no files directory.
     */
    public static String getAppFolder(Context context) {
        // The folder is resolved once per process and cached, so a later change in storage state
        // does not move it until the process restarts.
        if (sAppFolder == null) {
            if (isExternalStorageAvailable()) {
                File f = context.getExternalFilesDir(null);
                if (f != null) {
                    sAppFolder = f.toString();
                }
            }
            // Covers both an unavailable external storage and a null external files directory, so
            // the result is never null as long as the internal files directory exists.
            if (TextUtils.isEmpty(sAppFolder)) {
                sAppFolder = context.getFilesDir().toString();
            }
        }
        return sAppFolder;
    }

    /**
     * Get the cache folder for the application.
     */
    public static String getAppCacheFolder(Context context) {
        String path;
        // getExternalCacheDir() can return null even when media is mounted, so both checks are
        // needed before using it.
        if (isExternalStorageAvailable() && context.getExternalCacheDir() != null) {
            // The returned path always ends with a separator so callers can append file names
            // directly.
            path = context.getExternalCacheDir().toString() + File.separator;
        } else {
            path = context.getCacheDir().toString() + File.separator;
        }

        File cacheFolder = new File(path);
        if (!cacheFolder.exists()) {
            // A failed mkdirs is only logged; the path is still returned and callers must cope
            // with a missing folder.
            if (!cacheFolder.mkdirs()) {
                Log.e(TAG, "Could not create folder: " + cacheFolder);
            }
        }

        return path;
    }

    /**
     * Check the current external storage state.
     */
    private static boolean isExternalStorageAvailable() {
        // External storage is used only when mounted, and then only if none of the device
        // exclusions below match.
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Disable for certain models
        result &= !(Build.PRODUCT.equals("volantis"));
        result &= !(Build.PRODUCT.startsWith("htc_him"));
        // SUPPORTED_64_BIT_ABIS exists only from Lollipop on, so the check is guarded to avoid a
        // missing field on older devices.
        if (Reflect.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // Any device reporting arm64-v8a support falls back to internal storage.
            result &= !ArrayUtil.contains(Build.SUPPORTED_64_BIT_ABIS, "arm64-v8a");
        }
        return result;
    }

    /**
     * Fire WorkerThread task to set up the database and cache only.
     */
    public static void initDatabaseAndCache(final Context context, final Database.OnModelInitializeListener onModelInitializeListener) {
        // Everything runs on a worker thread; the listener is therefore called off the UI thread.
        ThreadManager.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // An already open database is closed before init so the reinitialized one does not
                // share a stale handle.
                SqliteDB db = Database.getDB();
                if (db != null) {
                    db.close();
                }
                // Initialize the database
                Database.init(context);
                // Copy cache files
                copyAssetsCacheToDevice(context);
                // Check if the database is available
                final boolean databaseAvailable = Database.checkDatabaseAvailableAppStart(context);
                // Notify result
                onModelInitializeListener.databaseAvailableLocally(databaseAvailable);
            }
        });
    }

    /**
     * Copy the bundled cache assets to the file cache once.
     */
    private static void copyAssetsCacheToDevice(Context context) {
        AssetManager assets = context.getAssets();
        // Runs only until the flag is set; later starts skip the asset copy entirely.
        if (!PrefsGlobal.getInstance().get(PREF_CACHED_FILES_COPIED, false)) {
            try {
                String[] cacheFileList = assets.list("cache");
                FileCache fileCache = FileCache.getInstance();
                // assets.list returns an empty array when the folder is missing, so this loop then
                // does nothing.
                for (String file : cacheFileList) {
                    fileCache.addDatFileToCache(file, assets.open("cache/" + file));
                }
            } catch (IOException e) {
                Log.e(TAG, "copyAssetsCacheToDevice() Failed to copy assets cache", e);
            }
            // The flag is set even after an IOException, so a failed copy is never retried.
            PrefsGlobal.getInstance().put(PREF_CACHED_FILES_COPIED, true);
        }
    }

    /**
     * Open a database.
     */
    public static void postOpenDatabase(Context context, boolean dbChanged) {
        // Ensure DeepMap cache is not stale
        DeepMapSettings.clearInstance();
        // Post open database
        postOpenDatabaseUIThread(context, dbChanged);
    }

    /**
     * Listener for when a new DB is opened
     */
    public static class OnNewDatabaseOpen {}

    /**
     * Run on the background thread after db open.
     */
    @WorkerThread
    private static void postOpenDatabaseBgThread(Context context) {
        // Re-add reminders after a fresh boot
        if (CONFIG.enableReminders() && PrefsGlobal.getInstance().get("AlarmSetter.PREF_FRESH_BOOT", false)) {
            // The flag is cleared before the reminders are re-added, so a failure there does not
            // cause a repeat on the next open.
            PrefsGlobal.getInstance().put("AlarmSetter.PREF_FRESH_BOOT", false);
            EventFavorites.addRemindersOnFreshStart();
        }
        // Prepare map tiles
        MapRegion.prepareMapTiles(context);
        // Update the PID for push services
        PushServiceAdapter.getInstance().updatePid();
        // Refresh reminders and calendar items.
        if (new DangerousPermissionHelper(Manifest.permission.WRITE_CALENDAR).isPermissionEnabledByUser()) {
            // Calendar items are refreshed only when the user granted calendar write permission.
            AgendaUtil.refreshRemindersAndCalendarItems(context);
        }
        // Run the product's post-update task, if any
        Runnable runAfter = Product.getInstance().runAfterDatabaseUpdate();
        if (runAfter != null) {
            // The product hook runs synchronously on this worker thread, before listeners are
            // notified.
            runAfter.run();
        }
        // Dispatch event
        notifyOnDatabaseUpdateComplete();
    }

    /**
     * Run on the UI thread after db open.
     */
    private static void postOpenDatabaseUIThread(final Context context, final boolean dbChanged) {
        // Run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // The cache resets run on the main looper so UI code never reads half-cleared state;
        // heavier work is sent back to a worker afterwards.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Attach the local DB
                AttendeeApi.getInstance().attachDB();

                // Clear the cache of global prefs
                PrefsCache.getInstance().clearPrefsCache();

                // Clear the settings
                Settings.onDatabaseOpen();

                // Clear theme cache.
                Theme.clearCache();

                // Clear a potential cached Event Projection
                Event.clearProjection();

                // Clear any cached favConfig instance
                FavConfig.clearInstance();

                // Refresh the time zone cache
                DateUtil.refreshTimeZoneCache();

                // Clear the navigation tabs
                NavigationTabs.resetInstance();

                // Clear resource ids
                Reflect.sResourceIds.clear();

                // Reset the analytics manager for the new database
                Product.getInstance().getAnalyticsManager().reset();

                // Clear DeepMap settings
                DeepMapSettings.clearInstance();

                // Only when the database changed
                if (dbChanged) {
                    // Clear html page cache
                    HtmlPage.clearCache();
                    // Notify that a new database was opened
                    BusProvider.getInstance().post(new OnNewDatabaseOpen());
                    // Download theme files
                    Theme.downloadThemeFiles(null);
                    // Clear any custom built in screens
                    ScreenHelper.clear();
                }

                // On database open finished
                BusProvider.post(new DbInitTaskedFinished());

                // Fire the background thread to run more intensive tasks.
                ThreadManager.getInstance().run(new Runnable() {
                    // Background tasks start only after every cache above is cleared and
                    // DbInitTaskedFinished is posted, so they see the new database state.
                    @Override
                    public void run() {
                        // Run the background tasks
                        postOpenDatabaseBgThread(context);

                    }
                });
            }
        });
    }

    /**
     * Check if the app has been updated since the last saved version code.
     * Without a saved version code, existing prefs count as an update and empty prefs as a first start;
     * in the latter case the current version is saved.
     */
    public static boolean isNewAppUpdate() {
        // Last saved version code
        int lastVersionCode = PrefsGlobal.getInstance().get(PREFS_LAST_VERSION_CODE, -1);
        // Initialize prefs if empty
        boolean prefsEmpty = PrefsGlobal.getInstance().getSharedPrefs().getAll().isEmpty();
        // Empty prefs mean a first start, so the current version is stored right away.
        if (prefsEmpty) {
            saveNewVersion();
        }
        // Returns true only when a version code was saved and differs from the current one, or
        // when none was saved but prefs already existed. A first start with empty prefs, or a
        // matching saved version, gives false.
        return !((lastVersionCode != -1 || prefsEmpty) && (lastVersionCode == -1 || lastVersionCode == Util.getVersionCode()));
    }

    /**
     * Save the current version code.
     */
    public static void saveNewVersion() {

        PrefsGlobal.getInstance().put(PREFS_LAST_VERSION_CODE, Util.getVersionCode());
    }

    /**
     * Return whether the app is setup for multiple PIDs
     *
     * @deprecated
     */
    @Deprecated
    public static boolean isMultiDB() {
        return false;
    }

    /**
     * Notify when the database updated has finished. (on a background thread)
     */
    @WorkerThread
    private static void notifyOnDatabaseUpdateComplete() {
        // The lock matches the synchronizedSet monitor; iterating without it could throw
        // ConcurrentModificationException if listeners register at the same time.
        synchronized (sOnDBUpdateCompleteListeners) {
            for (OnDatabaseUpdateCompleteListener listener : sOnDBUpdateCompleteListeners) {
                // The set is backed by a WeakHashMap, so a collected listener drops out; this null
                // check guards the iteration.
                if (listener != null) {
                    listener.onDatabaseUpdateComplete();
                }
            }
        }
    }

    /**
     * Add a listener for completed database updates.
     */
    public static void registerOnDatabaseUpdateCompleteListener(OnDatabaseUpdateCompleteListener onDBUpdateCompleteListener) {
        // A null listener is ignored rather than added.
        if (onDBUpdateCompleteListener != null) {
            synchronized (sOnDBUpdateCompleteListeners) {
                sOnDBUpdateCompleteListeners.add(onDBUpdateCompleteListener);
            }
        }
    }

    /**
     * Remove a listener for completed database updates.
     */
    public static void removeOnDatabaseUpdateCompleteListener(OnDatabaseUpdateCompleteListener onDBUpdateCompleteListener) {
        if (onDBUpdateCompleteListener != null) {
            synchronized (sOnDBUpdateCompleteListeners) {
                sOnDBUpdateCompleteListeners.remove(onDBUpdateCompleteListener);
            }
        }
    }

    /**
     * Interface triggered on WorkerThread after database download.
     */
    public interface OnDatabaseUpdateCompleteListener {

        /**
         * Called when the database was updated. WorkerThread.
         */
        @WorkerThread
        void onDatabaseUpdateComplete();
    }
}
