package com.selbero.azimov.details;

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

import java.util.concurrent.Callable;

/** Starts the app from its launcher to the main screen and drives it (shared by this tests). */
final class AppRun {

    /** The main screen of the last start, ended at the next start so it leaves the app's bus. */
    private static org.robolectric.android.controller.ActivityController<DualPanelActivity> sLast;

    private AppRun() {
    }

    static DualPanelActivity start() throws Exception {
        return start(null);
    }

    /**
     * @param now the app's debug date and time, UTC, or null for the clock. Values the app keeps
     *            in static singletons from an earlier test in this JVM are cleared first.
     */
    static DualPanelActivity start(String now) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sLast != null) {
            sLast.pause().stop().destroy();
            sLast = null;
        }
        com.selbero.azimov.model.Prefs.clear();
        com.selbero.azimov.util.DaySelectorUtil.clearSelectedDay(app);
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(null);
        if (now != null) {
            debugNow(now);
        }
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
            throw new AssertionError("the launcher did not reach the main screen");
        }
        sLast = Robolectric.buildActivity(DualPanelActivity.class, next).setup();
        DualPanelActivity activity = sLast.get();
        idle();
        return activity;
    }

    /** Re-creates the main screen of the last start, as a rotation does; returns the new one. */
    static DualPanelActivity recreate() {
        sLast.recreate();
        idle();
        return sLast.get();
    }

    /** The app's debug date and time (Debug screen), UTC "yyyy-MM-dd HH:mm:ss". */
    static void debugNow(String utc) {
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(com.selbero.azimov.util.DateUtil.datetime_from_utc(utc));
    }

    /** A device with OpenGL ES 2, the Play Store and the Google Maps app. */
    static void mapsDevice() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ConfigurationInfo info = new android.content.pm.ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        for (String pkg : new String[]{"com.android.vending", "com.google.android.apps.maps"}) {
            android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
            p.packageName = pkg;
            p.applicationInfo = new android.content.pm.ApplicationInfo();
            p.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
    }

    /**
     * The event server stand-in on the port of the app's setting eb_api_base_url; waits while
     * another run holds the port.
     */
    static eventserver.EventServer startServer(String path, java.io.File file) throws Exception {
        int port = java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.eb_api_base_url)).getPort();
        for (int i = 0; ; i++) {
            try {
                eventserver.EventServer server = new eventserver.EventServer(port);
                if (file != null) {
                    server.addFile(path, file);
                }
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (i >= 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The row (R.id.content_layout) showing the text, on the shown page. */
    static android.view.View row(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
            while (v.getId() != R.id.content_layout) {
                v = (android.view.View) v.getParent();
            }
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View row = row(((android.view.ViewGroup) v).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (running posted work) until the condition holds; fails after 30 s. */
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

    /** Posts the Nav as the app does and returns the screen it shows. */
    static Fragment open(DualPanelActivity activity, Nav nav) {
        ReplaceInfoUtil.post(nav);
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
