package com.selbero.azimov.features;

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

import java.net.BindException;
import java.net.URI;
import java.util.concurrent.Callable;

import eventserver.EventServer;

/** Shared by the tests: the app started from its launcher, screens opened by Nav, the event server stand-in. */
final class AppRun {

    private AppRun() {
    }

    /** Loader (launcher) to the main screen, as Android would start it. */
    static DualPanelActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Loader.class).setup();
        Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(25);
            }
        }
        if (next == null) {
            throw new AssertionError("Loader did not start the main screen");
        }
        DualPanelActivity activity = Robolectric.buildActivity(DualPanelActivity.class, next).setup().get();
        idle();
        return activity;
    }

    /** Opens an app path the way the app navigates (a ReplaceInfo on the bus) and returns the shown screen. */
    static Fragment open(DualPanelActivity activity, String path) {
        ReplaceInfoUtil.post(new Nav(path));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main loop until the condition holds (worker threads post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The stand-in on the port of the app's setting eb_api_base_url; waits while another run holds the port. */
    static EventServer server() throws Exception {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.eb_api_base_url)).getPort();
        for (int i = 0; ; i++) {
            try {
                EventServer server = new EventServer(port);
                server.start();
                return server;
            } catch (BindException e) {
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
