package com.selbero.azimov;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import eventserver.EventServer;

/**
 * Shared by the attendee account tests: the event server stand-in on the app's base URL, the app
 * started from its launcher, drawer clicks, and waiting for work on worker threads.
 */
public final class AttendeeTestApp {

    public static final String USER = "ann@example.com";
    public static final String PASS = "secret";
    public static final int ATTENDEE = 300;

    /** The account of the last server(). */
    public static EventServer.Account account;

    private AttendeeTestApp() {
    }

    /** The stand-in on the port of eb_api_base_url, holding one account (attendee 300). */
    public static EventServer server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's configured base URL, so the app's requests reach this
        // server unchanged.
        int port = URI.create(app.getString(R.string.eb_api_base_url)).getPort();
        EventServer server = null;
        // other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = new EventServer(port);
            } catch (BindException e) {
                assertTrue("port " + port + " stays taken", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        // Kept in a static field so tests can change the account or read what the app stored on
        // it.
        account = server.addAccount(USER, PASS, ATTENDEE);
        account.firstName = "Ann";
        account.lastName = "Lee";
        // These match the opt-in keys the app sends, such as attendee_list.
        account.permissions.add("attendee_list");
        account.permissions.add("direct_message");
        account.permissions.add("email");
        // An attendee table in the cache dir that the server answers from. IF NOT EXISTS keeps a
        // file left by an earlier run usable.
        File db = new File(app.getCacheDir(), "attendees-served.sqlite");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE IF NOT EXISTS attendee (serial INTEGER PRIMARY KEY)");
        sql.close();
        // Keyed by the app's pid, the same one the request URLs carry.
        server.setAttendeeDatabase(Model.getPid(), db);
        // The account and database are set before start, so the first request already sees them.
        server.start();
        return server;
    }

    /** Loader, then the main screen it starts. */
    public static DualPanelActivity start() {
        // Ends any main screen left by an earlier start(), so it is off the event bus before a new
        // one opens.
        finish();
        Application app = RuntimeEnvironment.getApplication();
        // Loader only starts the main screen by intent. Robolectric does not launch it, so it is
        // built by hand from that intent.
        Robolectric.buildActivity(Loader.class).setup();
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            next.set(shadowOf(app).getNextStartedActivity());
            return next.get() != null;
        });
        sMain = Robolectric.buildActivity(DualPanelActivity.class, next.get()).setup();
        return sMain.get();
    }

    private static org.robolectric.android.controller.ActivityController<DualPanelActivity> sMain;

    /**
     * Ends the main screen of start() (start() ends a previous test's one too). A resumed activity
     * stays registered on the app's static event bus, so a later test in the same JVM would have its
     * screens opened by this one too.
     */
    public static void finish() {
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
    }

    /** Clicks the drawer row with this title and returns the screen shown. */
    public static Fragment openDrawerItem(DualPanelActivity activity, String title) {
        View row = findText(activity.getWindow().getDecorView(), title);
        assertNotNull("drawer row " + title + " in " + texts(activity.getWindow().getDecorView()), row);
        // The matched TextView may have no listener. This climbs to the nearest clickable ancestor
        // and stops at the root.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        return current(activity);
    }

    public static Fragment current(DualPanelActivity activity) {
        // Null when the content frame shows nothing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** My Profile from the drawer, then its login button: the login dialog's view. */
    public static View openLoginDialog(DualPanelActivity activity) {
        Fragment profile = openDrawerItem(activity, "My Profile");
        profile.getView().findViewById(R.id.my_profile_btn).performClick();
        idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("login");
        assertNotNull("login dialog", dialog);
        return dialog.getDialog().findViewById(R.id.til_username).getRootView();
    }

    /** Logs in through the saved credentials (autoLogin) and waits for the session. */
    public static void login() {
        // Saved where autoLogin reads the credentials.
        Sync.getExtPreferences().put("Sync_username", USER);
        Sync.getExtPreferences().put("Sync_password", PASS);
        AtomicReference<Boolean> result = new AtomicReference<>();
        AttendeeApi.getInstance().autoLogin(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                result.set(success);
            }
        }, true);
        waitFor(() -> result.get() != null);
        // False means the server rejected the saved credentials.
        assertTrue(result.get());
    }

    public static void idle() {
        // Runs only tasks already due on the main looper. Work on other threads needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles first, so main-thread callbacks of finished background work run before cond is
            // checked.
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeps between checks to give worker threads time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Used only for the failure message of openDrawerItem. The visibility is printed as
            // its int constant.
            return ((TextView) view).getText() + "(" + view.getVisibility() + ") ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first visible TextView showing text, depth first. */
    public static TextView findText(View view, String text) {
        // contentEquals also matches styled text. Hidden views are skipped so a GONE copy with the
        // same text is never clicked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
