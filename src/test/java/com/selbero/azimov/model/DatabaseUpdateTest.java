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
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        settle();
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
        mServer.stop();
    }

    @Test
    public void fullDownloadOnWifiIsValidatedAndOpenedOnTheNextScreen() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        network(ConnectivityManager.TYPE_WIFI);
        mScreen = startFromLauncher(1);
        waitFor(Database::isNewDatabaseAvailable, "new database downloaded and waiting");
        ProgressBar bar = mScreen.get().findViewById(R.id.pb_db_progress);
        waitFor(() -> bar.getProgress() == 100, "progress in the action bar");
        assertEquals(1, Database.getDatabaseVersion());

        mScreen.pause().stop().destroy();
        mScreen = Robolectric.buildActivity(DualPanelActivity.class).setup();
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "drawer rebuilt from the new database");
        assertEquals(2, Database.getDatabaseVersion());
        File folder = new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()));
        assertFalse(new File(folder, PID + ".sqlite_1").exists());
    }

    @Test
    public void changelistIsAppliedAndTheDrawerRebuilt() throws Exception {
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        mServer.addChangelist(PID, 1, "UPDATE info SET db_version = 2;;;;;\nUPDATE navigation SET title = 'Discover Japan' WHERE serial = 2\n");
        mScreen = startFromLauncher(1);
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "drawer rebuilt after the changelist");
        assertEquals(2, Database.getDatabaseVersion());
    }
}
