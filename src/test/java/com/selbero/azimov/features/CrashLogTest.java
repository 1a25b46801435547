/*
 * Checks that log calls through both the app's Log class and the core library's Log class reach
 * Robolectric's logcat shadow and the crash tracker's buffer. It also checks that the crash
 * listener's description carries that buffer. AppRun.start runs first so the application and the
 * Product singleton exist. The tracker is registered with the crash manager before any Log call,
 * and the lines those calls write are then expected in tracker.getLogs().
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pritelor.core.log.HockeyAppCrashListener;
import com.pritelor.core.log.HockeyAppCrashTracker;
import com.pritelor.core.model.Product;
import com.calbevex.animeexpo.BuildConfig;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


/** Job 8: both Log classes reach logcat and the crash buffer; the crash report carries the buffer. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /**
     * Scans every line Robolectric captured under the tag and matches the message exactly, so a
     * message with extra text or under another tag does not count.
     */
    private static boolean logcatHas(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logLinesGoToLogcatAndIntoTheCrashReport() throws Exception {
        AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        HockeyAppCrashTracker tracker = new HockeyAppCrashTracker(app);
        // Registration comes before the Log calls below, whose lines the test then expects in
        // tracker.getLogs().
        Product.getInstance().getCrashManager().register(tracker);

        com.selbero.azimov.util.Log.e("t9.app", "app error");
        com.selbero.azimov.util.Log.w("t9.app", "app warning");
        com.selbero.azimov.util.Log.i("t9.app", "app info");
        com.pritelor.core.util.Log.e("t9.core", "core error");
        // The core warning passes null as its third argument, and it is checked only in the
        // buffer, not in logcat.
        com.pritelor.core.util.Log.w("t9.core", "core warning", null);

        assertTrue(logcatHas("t9.app", "app error"));
        assertTrue(logcatHas("t9.app", "app warning"));
        // Info reaches logcat only in debug builds, the buffer always.
        assertTrue(BuildConfig.DEBUG == logcatHas("t9.app", "app info"));
        assertTrue(logcatHas("t9.core", "core error"));
        String logs = tracker.getLogs();
        // Buffer lines are matched with a leading space and the letter, slash, tag, colon form, so
        // each check pins both the level letter (E, W or I) and the tag. The whole buffer is
        // passed as the failure message so a mismatch shows its content.
        assertTrue(logs, logs.contains(" E/t9.app: app error"));
        assertTrue(logs, logs.contains(" W/t9.app: app warning"));
        assertTrue(logs, logs.contains(" I/t9.app: app info"));
        assertTrue(logs, logs.contains(" E/t9.core: core error"));
        assertTrue(logs, logs.contains(" W/t9.core: core warning"));

        // The crash report's description, as the SDK's CrashManagerListener gives it.
        net.hockeyapp.android.CrashManagerListener listener = new HockeyAppCrashListener(app, tracker);
        String description = listener.getDescription();
        // The description must begin with the package line and later hold an "EB Log:" header
        // followed by buffered lines such as the core error.
        assertTrue(description, description.startsWith("Package: " + app.getPackageName() + "\n"));
        assertTrue(description, description.contains("EB Log:\n"));
        assertTrue(description, description.contains(" E/t9.core: core error"));
    }
}
