/*
 * Runs the update checks with the legacy database endpoint flag forced on through a Resources
 * shadow. setUp seeds the server with a version-2 database, sets Wi-Fi and raises the minimum
 * build, so only the legacy answers can lead to a download or to SQL. The tests cover the
 * full-download answer, an SQL answer followed by a quiet check, an error status and a failing SQL
 * answer. status() puts a fixed answer on the status path and counts its requests.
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
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import eventserver.EventServer;

/** R.bool.CONFIG_legacy_database_endpoint_enable: plain-text answers FULL DOWNLOAD, DO NOTHING or SQL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyDatabaseEndpointTest.LegacyEndpointResources.class)
public class LegacyDatabaseEndpointTest {

    /** The app built with the legacy endpoint setting on. */
    @Implements(Resources.class)
    public static class LegacyEndpointResources extends ShadowResources {
        @RealObject
        private Resources mReal;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.CONFIG_legacy_database_endpoint_enable
                    || reflector(ResourcesReflector.class, mReal).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    private EventServer mServer;
    private ActivityController<DualPanelActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        DbUpdateSupport.resetApp();
        mServer = DbUpdateSupport.startServer();
        mServer.addDatabase(PID, 2, eventDb(2, "Discover Japan"));
        network(ConnectivityManager.TYPE_WIFI);
        // only the new endpoint knows builds: answered there, these checks would end in 4016
        mServer.setMinBuild(Integer.MAX_VALUE);
    }

    @After
    public void tearDown() throws Exception {
        settle();
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void fullDownloadAnswerDownloadsTheLegacyDatabasePath() throws Exception {
        // With no changelist on the server, the check ends in a downloaded database that waits for
        // the next screen.
        mScreen = startFromLauncher(1);
        waitFor(Database::isNewDatabaseAvailable, "legacy database downloaded, pid injected, waiting");
        mScreen.pause().stop().destroy();
        mScreen = Robolectric.buildActivity(DualPanelActivity.class).setup();
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "drawer from the new database");
    }

    @Test
    public void sqlAnswerIsRunThenDoNothingLeavesTheDatabase() throws Exception {
        // The version-1 changelist is what the status request answers, and it runs as SQL.
        mServer.addChangelist(PID, 1, "UPDATE info SET db_version = 2;;;;;\nUPDATE navigation SET title = 'Discover Japan' WHERE serial = 2");
        mScreen = startFromLauncher(1);
        waitFor(() -> drawer(mScreen.get()).contains("Discover Japan"), "SQL answer applied");

        // The throttle is cleared so the second start checks again. At version 2 it downloads
        // nothing and applies nothing.
        Database.clearDBTimeCheck();
        mScreen.pause().stop().start().resume();
        settle();
        assertFalse(Database.isDatabaseDownloading() || Database.isNewDatabaseAvailable());
        assertEquals(2, Database.getDatabaseVersion());
    }

    @Test
    public void failedStatusRequestIsAnErrorNotSql() throws Exception {
        // A 503 with a text body: the check asks once, treats the answer as an error and leaves
        // version 1.
        int[] requests = status(503, "Service Unavailable");
        mScreen = startFromLauncher(1);
        waitFor(() -> requests[0] > 0 && !Database.isDatabaseDownloading(), "status request failed");
        settle();
        assertEquals("asked once, its error text not run as SQL", 1, requests[0]);
        assertEquals(1, Database.getDatabaseVersion());
    }

    @Test
    public void failingSqlAnswerIsFollowedByTheFullDatabase() throws Exception {
        // a status answer that knows no "full": the same SQL again on the forced check
        int[] requests = status(200, "UPDATE no_such_table SET x = 1");
        mScreen = startFromLauncher(1);
        waitFor(Database::isNewDatabaseAvailable, "full database after the failing SQL");
        assertEquals(2, requests[0]);
        assertEquals(1, Database.getDatabaseVersion());
    }

    /** database/status always answers code and text; returns its request count. */
    private int[] status(int code, String text) {
        int[] requests = {0};
        mServer.handle("/api/v1/" + PID + "/database/status", ex -> {
            requests[0]++;
            byte[] body = text.getBytes();
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return requests;
    }
}
