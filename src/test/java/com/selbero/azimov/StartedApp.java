/*
 * Shared helpers for the Robolectric tests. start runs the Loader, polls the application for the
 * next started activity and builds the main screen from that intent. It keeps both controllers in
 * sStarted so finish can pause, stop and destroy them. idle, settle, shown and texts drive the
 * main looper and read what is on screen. Screen and SlaveScreen are test fragments opened by Navs
 * that record lifecycle calls, back presses and bus events in their events list.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher as Android would, and screens the tests open through Navs.
 */
public final class StartedApp {

    /**
     * Controllers made by start, loader first. finish walks this list and then empties it. It is
     * static, so every test in the same JVM shares it.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    private StartedApp() {
    }

    /** Runs the launcher (Loader) until it starts the main screen, then starts that screen. */
    public static DualPanelActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class).setup();
        sStarted.add(loader);
        Intent next = null;
        // Up to 1200 rounds of idle plus a 25 ms sleep, about 30 seconds, for the loader to start
        // an activity. The loop stops as soon as one is found.
        for (int i = 0; i < 1200 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(25);
            }
        }
        assertNotNull("the launcher started nothing", next);
        // The launcher's first started activity must be DualPanelActivity.
        assertEquals(DualPanelActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DualPanelActivity> main = Robolectric.buildActivity(DualPanelActivity.class, next).setup();
        sStarted.add(main);
        idle();
        return main.get();
    }

    /** Pauses and destroys what start() made, so no screen of this test stays on the bus. */
    public static void finish() {
        for (ActivityController<?> c : sStarted) {
            try {
                // A controller whose activity is already past one of these states may throw. That
                // is ignored so the remaining controllers are still torn down.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        sStarted.clear();
        // Idling afterwards runs any tasks the teardown posted.
        idle();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main loop for a while, drawing the window so that drawer slides play to their end. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because a view not yet laid out has zero size, and createBitmap
        // rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Thirty steps of 50 ms move the looper clock 1.5 seconds forward, drawing the window
        // after each so animations get their frames.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
        }
        idle();
    }

    public static Fragment shown(DualPanelActivity activity) {
        // The fragment now in content_frame, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view adds nothing, and neither does anything under it. A visible TextView adds
        // its text even when that is empty.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Bus event the test screen listens for. */
    public static class Ping {
    }

    /** A screen shown by the Nav "/com.selbero.azimov.StartedApp$Screen"; records what reaches it. */
    public static class Screen extends AzimovFragmentImpl {
        /**
         * Filled by the observer and by onPing; tests clear it to watch only later calls.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Value returned from the observer's onBackPress; when true the activity keeps the screen
         * on back.
         */
        public boolean consumeBack;
        // Held here: the fragment keeps its observers weakly.
        private final LifeCycleObserver mObserver = new LifeCycleObserver() {
            public void onCreate(Bundle savedState) { events.add("create"); }
            public void onRestore(Bundle savedState) { events.add("restore"); }
            public void onSave(Bundle stateToSave) { events.add("save"); }
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onRestart() { events.add("restart"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onDestroy() { events.add("destroy"); }
            public boolean onBackPress() { events.add("back"); return consumeBack; }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered in onCreate; AzimovFragmentImplTest shows the screen gets no Ping once
            // destroyed.
            registerForBus();
            addLifeCycleObserver(mObserver, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            // getTitle gives the Nav's title, so the view shows the same text as the action bar.
            view.setText(getTitle());
            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Added after super, and AzimovFragmentImplTest expects the menu to hold exactly this
            // one item.
            menu.add("screen item");
        }

        @Subscribe
        public void onPing(Ping ping) {
            events.add("bus");
        }
    }

    /** A details-like screen stacked over the current one, with a right drawer. */
    public static class SlaveScreen extends Screen {
        /**
         * Made once per screen; the activity puts this very instance in right_drawer.
         */
        public final Fragment rightDrawer = new Fragment();

        @Override
        public FragmentPlacement getFragmentPlacement() {
            // SLAVE placement puts the screen on the right side, stacked over the current screen,
            // so back returns to that screen.
            return FragmentPlacement.SLAVE;
        }

        @Override
        public Fragment getRightDrawer() {
            return rightDrawer;
        }
    }
}
