package com.selbero.azimov.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread on a shared daemon thread, in the order it is given.
 */
public class ThreadManager {

    private static final ThreadManager sInstance = new ThreadManager();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "azimov-worker");
        t.setDaemon(true);
        return t;
    });

    public static ThreadManager getInstance() {
        return sInstance;
    }

    public void run(Runnable runnable) {
        if (runnable != null) {
            mExecutor.execute(runnable);
        }
    }
}
