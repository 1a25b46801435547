/*
 * Helpers shared by DatabaseUpdateTest and LegacyDatabaseEndpointTest. They clear the app's static
 * state, start an EventServer on the port the app calls, build versioned copies of the packaged
 * database, and set the active network. They also launch Loader and then the DualPanelActivity it
 * starts. The two polling helpers pump the main looper between sleeps, so results that worker
 * threads post back to the main thread are delivered while a test waits. drawer reads the visible
 * texts of the side menu.
 */
package com.selbero.azimov.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eventserver.EventServer;

/** Shared by the database update and HTTP tests: the event server stand-in, the app from its launcher. */
public final class DbUpdateSupport {

    /**
     * Used as the asset file name, as the key for the server's databases and changelists, and as
     * the prefix of the database files on disk.
     */
    public static final String PID = "animeexpo";

    private DbUpdateSupport() {
    }

    /** The stand-in on the port of the app's setting eb_api_base_url (waits while another process holds it). */
    public static EventServer startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The port is read from the configured base URL, so the server listens where the app sends
        // its requests.
        int port = URI.create(app.getString(R.string.eb_api_base_url)).getPort();
        // Retries a bind failure every 200 ms. After 600 retries, about two minutes of sleeping,
        // the last BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                EventServer server = new EventServer(port);
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The app keeps its state in statics that outlive a test's application: start each test afresh. */
    public static void resetApp() throws Exception {
        // Sets three static singletons to null by reflection, so the next access builds them for
        // the new test application.
        for (String[] f : new String[][]{{"Model", "sAppFolder"}, {"PrefsGlobal", "sInstance"}, {"Prefs", "sInstance"}}) {
            Field field = Class.forName("com.selbero.azimov.model." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The cache is cleared and any download stopped before the database is closed, so nothing
        // writes to it after the reset.
        PrefsCache.getInstance().clearPrefsCache();
        Database.stopDatabaseStatusDownloading();
        Database.close();
    }

    /** The packaged database with the given version and a renamed side-menu item ("Discover"). */
    public static File eventDb(int version, String discoverTitle) throws Exception {
        // Copies the packaged asset to a temp file, then rewrites its version and the title of
        // navigation row 2.
        File file = File.createTempFile("event", ".sqlite");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("databases/" + PID + ".sqlite")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE info SET db_version = ?", new Object[]{version});
        db.execSQL("UPDATE navigation SET title = ? WHERE serial = 2", new Object[]{discoverTitle});
        db.close();
        return file;
    }

    /**
     * null clears the active network; any other value becomes a connected network of that
     * ConnectivityManager type.
     */
    public static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Loader (packaged database copied and opened), then the main screen it starts. */
    public static ActivityController<DualPanelActivity> startFromLauncher(int packagedVersion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loader copies and opens the packaged database and then starts the main screen. That
        // intent is captured and used to build DualPanelActivity.
        Robolectric.buildActivity(Loader.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, "Loader starts the main screen");
        // Callers pass 1 to keep the copied database as it is. Any other value is written into
        // info before the main screen runs its first check.
        if (packagedVersion != 1) {
            Database.getDB().getSQLiteDatabase().execSQL("UPDATE info SET db_version = ?", new Object[]{packagedVersion});
        }
        return Robolectric.buildActivity(DualPanelActivity.class, next[0]).setup();
    }

    /** Runs main-thread work while waiting for worker threads. */
    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls at most 1200 times with 25 ms sleeps, about 30 seconds plus looper time. The final
        // assertion checks once more and fails naming what was awaited.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out: " + what, condition.getAsBoolean());
    }

    /** Lets running work finish (for checks that something did not happen). */
    public static void settle() throws InterruptedException {
        // About half a second of looper runs, for asserting that something did not happen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    public static List<String> drawer(DualPanelActivity activity) {
        List<String> items = new ArrayList<>();
        collect(activity.findViewById(R.id.navigation_items_layout), items);
        return items;
    }

    /**
     * Walks the tree depth-first and collects only visible TextViews. Hidden ViewGroups are still
     * searched, but a TextView's own children are not.
     */
    private static void collect(View view, List<String> items) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            items.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }
}
