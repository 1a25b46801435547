package com.selbero.azimov.model.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus. Events posted from a worker thread are delivered on the main thread, so
 * subscribers always run on the UI thread.
 */
public class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    public static void post(Object event) {
        BUS.post(event);
    }

    /**
     * Registering an object that is already registered does nothing.
     */
    public static void register(Object object) {
        try {
            BUS.register(object);
        } catch (IllegalArgumentException e) {
            // "Object already registered."
        }
    }

    /**
     * Unregistering an object that is not registered does nothing.
     */
    public static void unregister(Object object) {
        try {
            BUS.unregister(object);
        } catch (IllegalArgumentException e) {
            // "Missing event handler for an annotated method."
        }
    }

    private static class MainThreadBus extends Bus {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY turns off Otto's thread check; delivery on the main thread comes from post below
            // instead.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread delivery is synchronous, so subscribers have run when post
                // returns.
                super.post(event);
            } else {
                // From any other thread the event is queued to the main looper, so post returns
                // before any subscriber runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
