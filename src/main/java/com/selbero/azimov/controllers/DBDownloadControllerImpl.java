/*
 * Coordinates checking for and switching to database updates for a screen reached through a weakly
 * held DualPanelView. A ProgressListener receives Database events and passes progress and errors
 * on to weakly held observers: this controller, a first-run download dialog and the screen's own
 * progress observer. onStart creates the listener if needed and requests an update check, and
 * onStop unregisters and discards it. Between onResume and onPause the controller is on the event
 * bus, so a RetryDBDownload event repeats the check. Network download prompts are held back for a
 * configured interval after the user cancels one.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.core.model.ApplicationShortcutDAO;
import com.pritelor.core.model.ApplicationShortcutManager;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.DatabaseDownloadDialogFragment;
import com.selbero.azimov.interfaces.DBDownloadController;
import com.selbero.azimov.interfaces.DatabaseProgressObserver;
import com.selbero.azimov.interfaces.DualPanelView;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RetryDBDownload;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IActionableAlertBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controller for controlling the updating of a database and loading prompts.
 */
public class DBDownloadControllerImpl implements DBDownloadController {

    /**
     * Holds the time in milliseconds of the last user cancel of the download prompt; canShowPrompt
     * compares against it.
     */
    private static final String PREF_DOWNLOAD_PROMPT_CANCEL_TIME =
            "pref_download_prompt_cancel_time";

    public static final int DOWNLOADING_DIALOG_TIMER_MILLI = 8000;

    /**
     * Once set to true, the first-run download dialog is not shown again.
     */
    public final static String PREF_DB_DOWNLOAD_DIALOG_SHOWN = "PREF_DB_DOWNLOAD_DIALOG_SHOWN";

    private static final String DOWNLOAD_DIALOG = "download_dialog";

    private static final String TAG = DBDownloadControllerImpl.class.toString();

    /**
     * Held weakly so the controller does not keep the screen alive; each use checks the result for
     * null.
     */
    private final WeakReference<DualPanelView> mWrDualPanelView;

    private Context mContext;

    private DatabaseDownloadDialogFragment mDownloadDialog;

    /**
     * Null from onStop until the next initProgressListener call.
     */
    private ProgressListener mProgressListener;

    public DBDownloadControllerImpl(WeakReference<DualPanelView> wrDualPanelView,
            Bundle savedInstanceState) {
        mContext = Controller.getContext();
        mWrDualPanelView = wrDualPanelView;

        switchToNewDb();

        initProgressListener();

        // After a configuration change the FragmentManager restores the dialog under the same tag;
        // adding it as an observer again lets it keep receiving progress.
        if (savedInstanceState != null) {
            DualPanelView dualPanelView = getDualPanelView();
            if (dualPanelView != null) {
                mDownloadDialog = (DatabaseDownloadDialogFragment) dualPanelView
                        .getSupportFragmentManager()
                        .findFragmentByTag(DOWNLOAD_DIALOG);
                if (mDownloadDialog != null) {
                    mProgressListener.addObserver(mDownloadDialog);
                }
            }
        }
    }

    /**
     * Only delivered while this controller is registered on the bus, i.e. between onResume and
     * onPause.
     */
    @Subscribe
    public void onRetryDBDownload(RetryDBDownload retryDBDownload) {
        checkForDBUpdate();
    }

    private void requestDbUpdate(){
        Database.checkForUpdate(mContext, mProgressListener);
    }

    @Nullable
    public DualPanelView getDualPanelView() {
        return mWrDualPanelView.get();
    }

    /**
     * Static and holding the screen only weakly, so a pending download does not keep the
     * controller or screen alive.
     */
    private static class ProgressListener implements Database.OnModelInitializeListener {

        /**
         * WeakReference does not override equals, so the set never merges entries: adding the same
         * observer twice gives it two callbacks. Entries whose observer was collected are removed
         * on the next dispatch.
         */
        private Set<WeakReference<DatabaseProgressObserver>>
                mObservers = new HashSet<>();

        private WeakReference<DualPanelView> mWrDualPanelView;

        public ProgressListener(WeakReference<DualPanelView> wrDualPanelView) {
            mWrDualPanelView = wrDualPanelView;
        }

        public synchronized void clearListeners() {
            mObservers.clear();
        }

        @Override public void databaseAvailableLocally(boolean available) {
        }

        public void addObserver(DatabaseProgressObserver observer) {
            synchronized (this) {
                mObservers.add(new WeakReference<>(observer));
            }
        }

        /**
         * Locks the listener so that adds and clears from other threads cannot change the set
         * during iteration; observer callbacks run while the lock is held.
         */
        @Override public void setDatabaseDownloadProgress(int progress) {
            synchronized (this) {
                Iterator<WeakReference<DatabaseProgressObserver>> iterator = mObservers.iterator();
                while (iterator.hasNext()) {
                    WeakReference<DatabaseProgressObserver> observerRef = iterator.next();
                    DatabaseProgressObserver observer = observerRef.get();
                    if (observer == null) {
                        iterator.remove();
                    } else {
                        observer.onProgress(progress);
                    }
                }
            }
        }

        /**
         * Sets the new-database preference. A packaged database is replaced at once; otherwise
         * only launcher shortcuts are added, and only on API 25 and up.
         */
        @Override public void onNewDatabaseReady() {
            Prefs.getInstance().put(
                    Database.PREF_NEW_DATABASE_AVAILABLE, true);
            // Only switch DB if it was packged
            if (Database.isDbPackaged()) {
                Log.i(TAG, "Switching database");
                Database.close();
                Database.openAvailableDatabase(Controller.getContext());
            } else {
                // Add shortcuts for 7.1 launchers
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ApplicationShortcutDAO applicationShortcutDAO =
                            new ApplicationShortcutDAO(Database.getDB());
                    ApplicationShortcutManager applicationShortcutManager =
                            new ApplicationShortcutManager(Controller.getContext(),
                                    Loader.getLoaderClass());
                    applicationShortcutManager.addShortcuts(applicationShortcutDAO);
                }
            }
        }

        @Override public synchronized void onDatabaseDownloadError(String error) {
            Iterator<WeakReference<DatabaseProgressObserver>> iterator = mObservers.iterator();
            while (iterator.hasNext()) {
                WeakReference<DatabaseProgressObserver> observerRef = iterator.next();
                DatabaseProgressObserver observer = observerRef.get();
                if (observer == null) {
                    iterator.remove();
                } else {
                    observer.onDatabaseDownloadError(error);
                }
            }
        }

        /**
         * No prompt is shown if the screen is gone or the interval since the last user cancel has
         * not passed.
         */
        @Override public void promptDownloadDatabase(String url) {
            //If we can, show prompt
            DualPanelView view = mWrDualPanelView.get();
            if (view != null) {
                if (canShowPrompt()) {
                    view.showNetworkDownloadDialog(url);
                }
            }
        }

        @Override public void onOldAppError() {
            DualPanelView dualPanelView = mWrDualPanelView.get();
            if (dualPanelView != null) {
                dualPanelView.showAppUpgradeMessage();
            }
        }
    }

    /**
     * Opens the waiting database, then starts downloading theme files for it.
     */
    @Override public void switchToNewDb() {
        if (Database.isNewDatabaseAvailable()) {
            Database.openAvailableDatabase(mContext);
            Theme.downloadThemeFiles(null);
        }
    }

    /**
     * Only cancels made by the user start the quiet interval; cancels for any other reason leave
     * the stored time unchanged.
     */
    @Override public void onDatabaseNetworkPromptCancel(IActionableAlertBuilder.Reason reason) {
        if (IActionableAlertBuilder.Reason.User.equals(reason)) {
            Prefs.getInstance().put(PREF_DOWNLOAD_PROMPT_CANCEL_TIME, System.currentTimeMillis());
        }
    }

    @Override public void onDatabaseNetworkPromptAccept(String url) {
        Database.downloadDBNoNetworkCheck(url);
    }

    @Override public void onCreate(Bundle savedInstanceState) {

    }

    @Override public void onRestore(Bundle restore) {

    }

    @Override public void onSave(Bundle bundle) {

    }

    /**
     * The guard makes the controller register itself once per listener; after onStop drops the
     * listener, the next onStart creates a new one and registers again.
     */
    private void initProgressListener() {
        //If a new progress listener has not been created before
        if (mProgressListener == null) {
            createProgressListener();
            mProgressListener.addObserver(this);
        }
    }

    private void createProgressListener() {
        if (mProgressListener == null) {
            mProgressListener = new ProgressListener(mWrDualPanelView);
        }
    }

    /**
     * Checks isDbPackaged on a background thread, then updates the view on the UI thread; progress
     * reaches the view only when the database is not packaged.
     */
    @Override public void onProgress(final int percentage) {
        ThreadManager.getInstance().run(() -> {
            if (!Database.isDbPackaged()) {
                Util.runOnUiThread(() -> updateProgressLoader(percentage));
            }
        });
    }

    @UiThread private void updateProgressLoader(int percentage) {
        DualPanelView dualPanelView = getDualPanelView();
        if (dualPanelView != null) {
            dualPanelView.updateDbProgress(percentage);
        }
    }

    /**
     * Unregisters from Database before clearing observers, so no event is dispatched to a
     * half-cleared listener; the view's progress display is then reset.
     */
    @Override public void onStop() {
        Database.removeModelInitializeListener(mProgressListener);
        mProgressListener.clearListeners();
        mProgressListener = null;
        DualPanelView dualPanel = mWrDualPanelView.get();
        if (dualPanel != null) {
            dualPanel.clearDBProgressView();
        }
    }

    /**
     * The listener must exist before checkForDBUpdate, because initPackageDbUpdate adds observers
     * to it.
     */
    @Override public void onStart() {
        initProgressListener();
        checkForDBUpdate();
        checkForWaitingDBPromptURL();
    }

    private void checkForWaitingDBPromptURL() {
        Prefs p = Prefs.getInstance();
        // An empty value, the default, means no download URL is waiting for a prompt.
        String valueForWaitingDBPromptURLPref = p.get(Database.PREF_WAITING_DB_URL_PROMPT,"");
        if (!TextUtils.isEmpty(valueForWaitingDBPromptURLPref)){
            DualPanelView dualPanelView = mWrDualPanelView.get();
            if (dualPanelView != null) {
                if (canShowPrompt()) {
                    dualPanelView.showNetworkDownloadDialog(valueForWaitingDBPromptURLPref);
                }
            }
        }
    }

    /**
     * With a packaged database the stored time check is cleared and the dialog and progress
     * observers are set up before the request; otherwise the update is requested directly.
     */
    private void checkForDBUpdate() {
        if (Database.isDbPackaged()) {
            Database.clearDBTimeCheck();
            initPackageDbUpdate();
            requestDbUpdate();
        } else {
            requestDbUpdate();
        }
    }

    /**
     * Shows the dialog only the first time ever, because the preference is saved right after it is
     * shown. It then attaches the screen's progress observer and, when offline, reports a retry
     * error to all observers.
     */
    private void initPackageDbUpdate() {
        DualPanelView dualPanelView = getDualPanelView();
        if (dualPanelView != null) {
            boolean connectionStatus = NetworkUtil.isInternetConnected();

            if (!Prefs.getInstance().get(PREF_DB_DOWNLOAD_DIALOG_SHOWN, false)) {
                mDownloadDialog = new DatabaseDownloadDialogFragment();
                FragmentManager fragmentManager =
                        dualPanelView.getSupportFragmentManager();
                mDownloadDialog.show(fragmentManager, DOWNLOAD_DIALOG);
                mProgressListener.addObserver(mDownloadDialog);
                // Exit dialog after a certain amount of time
                Runnable r = new Runnable() {
                    @Override public void run() {
                        // Checks for null and visibility because the dialog may already have been
                        // dismissed or left the screen by the time the delay runs out.
                        if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                            mDownloadDialog.dismiss();
                        }
                    }
                };
                // A new single-thread executor is created for each showing to dismiss the dialog
                // after 8000 ms if it is still visible; shut down, it still runs that task and ends.
                ScheduledExecutorService worker =
                        new ScheduledThreadPoolExecutor(1);
                worker.schedule(r, DOWNLOADING_DIALOG_TIMER_MILLI, TimeUnit.MILLISECONDS);
                worker.shutdown();
                Prefs.getInstance().put(PREF_DB_DOWNLOAD_DIALOG_SHOWN, true);
            }
            showProgressInActionBar();

            // The connection state was read before the dialog was shown, so this uses the state at
            // the start of the method.
            if (!connectionStatus) {
                showDbErrorRetry();
            }
        }
    }

    /**
     * Listener callbacks can come from any thread, so the alert is posted to the UI thread; it is
     * shown only while the database is packaged.
     */
    @Override public void onDatabaseDownloadError(final String error) {
        Util.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (Database.isDbPackaged()) {
                    AlertUtil.getPopupAlert().text(error).show();
                }
            }
        });
    }

    /**
     * Routed through the listener so every observer, including the dialog, gets the retry message,
     * not just this controller.
     */
    private void showDbErrorRetry() {
        String error = mContext.getString(R.string.discover_click_to_retry);
        mProgressListener.onDatabaseDownloadError(error);
    }

    private void showProgressInActionBar() {
        DualPanelView dualPanelView = getDualPanelView();
        if (dualPanelView != null) {
            DatabaseProgressObserver observer = dualPanelView.getDatabaseProgressObserver();
            if (observer != null) {
                mProgressListener.addObserver(observer);
            }
        }
    }

    @Override public void onRestart() {

    }

    @Override public void onResume() {
        BusProvider.register(this);
    }

    @Override public void onPause() {
        BusProvider.unregister(this);
    }

    @Override public void onDestroy() {

    }

    @Override public boolean onBackPress() {
        return false;
    }

    /**
     * Example: with a 60-minute interval the limit is 3,600,000 ms, so a cancel 30 minutes ago
     * (1,800,000 ms) blocks the prompt. With no cancel saved, lastTime is 0, the difference is
     * large and the prompt is allowed. An elapsed time exactly equal to the limit still blocks it.
     */
    private static boolean canShowPrompt() {

        Prefs p = Prefs.getInstance();
        long lastTime = p.get(PREF_DOWNLOAD_PROMPT_CANCEL_TIME, 0L);
        long currentTime = System.currentTimeMillis();
        long promptIntervalMins = CONFIG.dbDownloadPromptIntervalMins();
        long difference = currentTime - lastTime;
        return (difference) > promptIntervalMins * 60 * 1000L; //Convert to millis
    }
}
