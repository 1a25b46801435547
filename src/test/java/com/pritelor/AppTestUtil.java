package com.pritelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eventserver.BotEndpoints;
import eventserver.EventServer;

/** Starts the app from its launcher, the event server stand-in, and waits for posted or worker work. */
public final class AppTestUtil {

    private AppTestUtil() {
    }

    /**
     * Every controller startApp built, kept so stopApp can close them after any test.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    /** The app from its launcher (Loader) to its main screen. */
    public static DualPanelActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sStarted.add(Robolectric.buildActivity(Loader.class).setup());
        Intent[] next = new Intent[1];
        // Loader starts the main screen itself. Its intent is replayed to build DualPanelActivity
        // with the same extras.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<DualPanelActivity> main = Robolectric.buildActivity(DualPanelActivity.class, next[0]).setup();
        sStarted.add(main);
        return main.get();
    }

    /** Closes the started screens, so none of them outlives its test (the app's statics stay). */
    public static void stopApp() {
        for (ActivityController<?> controller : sStarted) {
            // Screens that are already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        sStarted.clear();
        // Runs the work the destroy calls posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts the nav as the app does and returns the screen shown for it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(DualPanelActivity activity, Nav nav) throws Exception {
        ReplaceInfoUtil.post(nav);
        // Also waits for the fragment's view, because the fragment can be found before its view is
        // created.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The stand-in on the port of the app's setting eb_api_base_url (waiting while another run holds it),
     * serving the packaged event database as it is (version 1).
     */
    public static EventServer startServer() throws Exception {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.eb_api_base_url)).getPort();
        // Retries the bind every 500 ms for up to 3 minutes while another run holds the port.
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                EventServer server = new EventServer(port);
                // Endpoints are reset before each install so one test's state does not reach the
                // next.
                BotEndpoints.reset();
                BotEndpoints.install(server);
                server.addDatabase(BotEndpoints.DEFAULT_PID, 1, new File("target/assets/databases/animeexpo.sqlite"));
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s of wall time. Each round runs the main looper, then sleeps 20 ms so
        // worker threads can progress.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
