/*
 * Robolectric tests of how the app keeps its event database current from a local EventServer, each
 * one starting from the launcher through DbUpdateSupport. setUp clears the app's statics and
 * starts the server. Each test seeds the server with a version-2 database whose side-menu item is
 * renamed "Discover Japan", sets the network, drives the activity lifecycle and polls Database and
 * the screen. The cases cover the full download, changelists, the upgrade message, the Wi-Fi
 * prompt, rollback, a damaged transfer, the first-run dialog and error popups.
 */
package com.selbero.azimov.model;

import static com.selbero.azimov.model.DbUpdateSupport.PID;
import static com.selbero.azimov.model.DbUpdateSupport.drawer;
import static com.selbero.azimov.model.DbUpdateSupport.eventDb;
import static com.selbero.azimov.model.DbUpdateSupport.network;
import static com.selbero.azimov.model.DbUpdateSupport.settle;
import static com.selbero.azimov.model.DbUpdateSupport.startFromLauncher;
import static com.selbero.azimov.model.DbUpdateSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DBDownloadControllerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import eventserver.EventServer;

/** The event database kept current from the event server, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {

    private EventServer mServer;
    private ActivityController<DualPanelActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        DbUpdateSupport.resetApp();
        mServer = DbUpdateSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Background work is allowed to finish before the screen is destroyed and the server
        // stopped. The null checks cover tests that never built a screen and a setUp that failed
        // before the server was assigned.
        settle();
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void fullDownloadOnWifiIsValidatedAndOpenedOnTheNextScreen() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        network(ConnectivityManager.TYPE_WIFI);
        mScreen = startFromLauncher(1);
        waitFor(Database::isNewDatabaseAvailable, "new database downloaded and waiting");
        ProgressBar bar = mScreen.get().findViewById(R.id.pb_db_progress);
        waitFor(() -> bar.getProgress() == 100, "progress in the action bar");
        // The downloaded database waits next to the open one, so the version is still 1 until a
        // new screen starts.
        assertEquals(1, Database.getDatabaseVersion());

        mScreen.pause().stop().destroy();
        // A fresh activity switches to the waiting database. The old file named with version 1 is
        // then deleted.
        mScreen = Robolectric.buildActivity(DualPanelActivity.class).setup();
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "drawer rebuilt from the new database");
        assertEquals(2, Database.getDatabaseVersion());
        File folder = new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()));
        assertFalse(new File(folder, PID + ".sqlite_1").exists());
    }

    @Test
    public void changelistIsAppliedAndTheDrawerRebuilt() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        // Statements are split by ";;;;;". The two leading statements plus 40 copies, each
        // starting with the separator, make 42 statements, and the test checks only the end state.
        // No network is set here, yet the changelist is applied anyway.
        mServer.addChangelist(PID, 1, "UPDATE info SET db_version = 2;;;;;\nUPDATE navigation SET title = 'Discover Japan' WHERE serial = 2\n"
                + String.join("", java.util.Collections.nCopies(40, ";;;;;UPDATE info SET db_version = 2")));
        mScreen = startFromLauncher(1);
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "drawer rebuilt after the changelist");
        assertEquals(2, Database.getDatabaseVersion());
        settle();
        assertEquals("progress bar ends hidden", android.view.View.GONE, mScreen.get().findViewById(R.id.pb_db_progress).getVisibility());
    }

    @Test
    public void oldAppIsToldToUpgradeAndChecksAreThrottled() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        // With the minimum build at Integer.MAX_VALUE, every app build is below it, so the check
        // ends in the upgrade message.
        mServer.setMinBuild(Integer.MAX_VALUE);
        mScreen = startFromLauncher(1);
        waitFor(() -> shown(R.string.shell_app_upgrade_message), "app upgrade message (4016)");

        // within CONFIG.databaseCheckMinDelaySeconds a new start does not ask again
        ShadowAlertDialog.reset();
        // Stopping and starting again runs the start-up check. The throttle suppresses it, so no
        // dialog is created.
        mScreen.pause().stop().start().resume();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the time of the last check makes the next start check again.
        Database.clearDBTimeCheck();
        mScreen.pause().stop().start().resume();
        waitFor(() -> shown(R.string.shell_app_upgrade_message), "asked again once due");
    }

    @Test
    public void offWifiThePromptIsAskedCancelledForItsIntervalThenAccepted() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        // No network() call is made, so the active network is Robolectric's default and not Wi-Fi,
        // and the download waits for the prompt.
        mScreen = startFromLauncher(1);
        waitFor(() -> shown(R.string.shell_db_download_prompt), "Wi-Fi prompt on a mobile network");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ShadowAlertDialog.reset();
        mScreen.pause().stop().start().resume();
        settle();
        assertNull("quiet for CONFIG.dbDownloadPromptIntervalMins", ShadowAlertDialog.getLatestAlertDialog());

        // Sets the cancel time 61 minutes back, which this test treats as past the prompt
        // interval.
        Prefs.getInstance().put("pref_download_prompt_cancel_time", System.currentTimeMillis() - 61 * 60 * 1000L);
        mScreen.pause().stop().start().resume();
        waitFor(() -> shown(R.string.shell_db_download_prompt), "waiting prompt shown again");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(Database::isNewDatabaseAvailable, "download after accepting");
        // Accepting the prompt starts the download and clears the stored URL that was waiting for
        // it.
        assertEquals("", Prefs.getInstance().get(Database.PREF_WAITING_DB_URL_PROMPT, ""));
    }

    @Test
    public void failingChangelistIsRolledBackAndFallsBackToAFullCheck() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        // The second statement names a table that does not exist, so the changelist fails. The
        // version stays 1 and the drawer keeps the plain "Discover" item.
        mServer.addChangelist(PID, 1, "UPDATE info SET db_version = 2;;;;;UPDATE no_such_table SET x = 1");
        mScreen = startFromLauncher(1);
        // the failure drops the listeners: the full download is offered on the next start
        waitFor(() -> !Prefs.getInstance().get(Database.PREF_WAITING_DB_URL_PROMPT, "").isEmpty(), "full check after the failure");
        assertEquals(1, Database.getDatabaseVersion());
        assertTrue(drawer(mScreen.get()).contains("Discover"));
        mScreen.pause().stop().start().resume();
        waitFor(() -> shown(R.string.shell_db_download_prompt), "full download offered");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(Database::isNewDatabaseAvailable, "the full database, not the changelist, downloaded");
    }

    @Test
    public void downloadFailingItsContentMd5IsFetchedAgainOnTheNextCheck() throws Exception {
        File db = eventDb(2, "Discover Japan");
        mServer.addDatabase(PID, 2, db);
        // Port 0 lets the system pick a free port for the second server.
        EventServer origin = new EventServer(0);
        origin.addFile("2.sqlite", db);
        origin.start();
        int[] gets = {0};
        // the database is passed on from a second server, its first transfer damaged on the way
        mServer.handle("/files/databases/", ex -> {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(origin.getBaseUrl() + "files/2.sqlite").openConnection();
            for (String h : new String[]{"Accept-Encoding", "If-None-Match"}) {
                if (ex.getRequestHeaders().containsKey(h)) {
                    c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
                }
            }
            for (String h : new String[]{"ETag", "Content-Encoding", "Content-MD5"}) {
                if (c.getHeaderField(h) != null) {
                    ex.getResponseHeaders().set(h, c.getHeaderField(h));
                }
            }
            // A non-200 answer, such as a not-modified reply, is passed on with an empty body. The
            // first body gets the lowest bit of its middle byte flipped, so its content no longer
            // matches the Content-MD5 header.
            byte[] body = c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : new byte[0];
            if (gets[0]++ == 0) {
                body[body.length / 2] ^= 1;
            }
            // A length of -1 tells HttpExchange there is no body; otherwise the exact length is
            // sent.
            ex.sendResponseHeaders(c.getResponseCode(), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        network(ConnectivityManager.TYPE_WIFI);
        mScreen = startFromLauncher(1);
        // Waits until exactly one transfer was made and the download stopped, then checks that
        // nothing is waiting.
        waitFor(() -> gets[0] == 1 && !Database.isDatabaseDownloading(), "damaged download failed");
        settle();
        assertFalse(Database.isNewDatabaseAvailable());
        // The next start fetches the file a second time, now undamaged.
        mScreen.pause().stop().start().resume();
        waitFor(Database::isNewDatabaseAvailable, "downloaded again in full");
        origin.stop();
    }

    @Test
    public void packagedDatabaseShowsTheFirstRunDialogOnceAndRetries() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        // Gives enough free space but no network, and startFromLauncher(0) leaves the packaged
        // database at version 0, which brings up the first-run dialog.
        freeBlocks(200000);
        network(null);
        mScreen = startFromLauncher(0);
        String retry = RuntimeEnvironment.getApplication().getString(R.string.discover_click_to_retry);
        TextView message = dialogMessage();
        waitFor(() -> retry.equals(message.getText().toString()), "retry message in the first-run dialog");
        assertEquals(retry, ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        // Clicking the dialog's message retries once Wi-Fi is back. The packaged database is
        // replaced without a restart.
        message.performClick();
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "packaged database switched at once");
        assertEquals(2, Database.getDatabaseVersion());

        mScreen.pause().stop().destroy();
        mScreen = Robolectric.buildActivity(DualPanelActivity.class).setup();
        settle();
        assertNull("dialog shown once per install", dialog());

        File folder = new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()));
        // After the switch the current version is 2. cleanUpOldDBs deletes version 0, keeps the
        // version-1 journal as the one step back, and keeps the unversioned file.
        File[] files = {new File(folder, PID + ".sqlite_0"), new File(folder, PID + ".sqlite_1-journal"), new File(folder, PID + ".sqlite")};
        for (File f : files) {
            assertTrue(f.createNewFile());
        }
        Database.cleanUpOldDBs();
        assertFalse(files[0].exists());
        assertTrue("one back is kept", files[1].exists());
        assertTrue("no version number: kept", files[2].exists());
    }

    @Test
    public void firstDownloadErrorsArePopups() throws Exception {
        File invalid = File.createTempFile("invalid", ".sqlite");
        java.nio.file.Files.write(invalid.toPath(), "not a database".getBytes());
        mServer.addDatabase(PID, 2, invalid);
        network(ConnectivityManager.TYPE_WIFI);
        // 1000 free blocks is too little for the download, which leads to the free-space popup.
        // The file served here is not a database.
        freeBlocks(1000);
        mScreen = startFromLauncher(0);
        String space = RuntimeEnvironment.getApplication().getString(R.string.could_not_download_database_free_space);
        waitFor(() -> space.equals(ShadowToast.getTextOfLatestToast()), "free space popup");

        freeBlocks(200000);
        // With space restored, posting RetryDBDownload downloads again. Validation now fails, so
        // nothing waits and the version stays 0.
        com.selbero.azimov.model.otto.BusProvider.post(new com.selbero.azimov.otto.RetryDBDownload());
        waitFor(() -> "Schedule not valid".equals(ShadowToast.getTextOfLatestToast()), "validation popup");
        assertFalse(Database.isNewDatabaseAvailable());
        assertEquals(0, Database.getDatabaseVersion());
    }

    /** Free space where Database looks (external storage when mounted, else the data folder). */
    private static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /**
     * False when no dialog exists or the latest one is dismissed; otherwise it compares the
     * dialog's message with the string resource.
     */
    private static boolean shown(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication().getString(message)
                .equals(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    private Fragment dialog() {
        return mScreen.get().getSupportFragmentManager().findFragmentByTag("download_dialog");
    }

    /**
     * The dialog fragment is created before its view, so this waits for both before looking up the
     * message.
     */
    private TextView dialogMessage() throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().getView() != null, "first-run dialog");
        return dialog().getView().findViewById(R.id.tv_db_download_message);
    }
}
