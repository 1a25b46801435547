/*
 * A runnable check rather than an assertion test. It starts an EventServer on the port of the
 * eb_api_base_url string and builds the Loader. It then polls for the activity the Loader starts
 * and builds that DualPanelActivity from the same intent. It prints the action bar title and the
 * visible texts of the drawer's two sections, then lays out the window at 480 by 800 and saves it
 * as a PNG. The server is stopped in finally whether or not the loader started anything.
 */
package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import eventserver.EventServer;

/**
 * The README's start command (not part of the test suite):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the event server stand-in, then the app from its launcher as Android would, follows it to the main
 * screen and prints what the screen shows; the screen is saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's own API base URL, so the app's requests reach this server.
        // URI.getPort gives -1 when the URL names no port.
        EventServer server = new EventServer(URI.create(app.getString(R.string.eb_api_base_url)).getPort());
        server.start();
        try {
            Robolectric.buildActivity(Loader.class).setup();
            Intent next = null;
            // Up to 200 rounds, each running the main looper, checking for a started activity and
            // sleeping 50 ms: about 10 seconds of waiting in all.
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(50);
                }
            }
            System.out.println("Loader started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
            // If the loader started nothing, the method returns without failing once that is
            // printed.
            if (next == null) {
                return;
            }
            // The main screen is built from the very intent the loader started.
            DualPanelActivity activity = Robolectric.buildActivity(DualPanelActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen title: " + activity.getSupportActionBar().getTitle());
            System.out.println("Drawer:");
            print((ViewGroup) activity.findViewById(R.id.pinned_section), "  ");
            print((ViewGroup) activity.findViewById(R.id.navigation_items_layout), "  ");

            // Native graphics mode lets the window be measured, laid out and drawn into a real
            // bitmap. The fixed 480 by 800 size is used for the measure specs, the layout and the
            // bitmap alike.
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints each visible TextView with non-empty text and descends into ViewGroups; a null group
     * prints nothing. Unlike StartedApp.texts it skips empty texts but still descends into hidden
     * groups.
     */
    private static void print(ViewGroup group, String indent) {
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && ((TextView) child).getText().length() > 0) {
                System.out.println(indent + ((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                print((ViewGroup) child, indent);
            }
        }
    }
}
