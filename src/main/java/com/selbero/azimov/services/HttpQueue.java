package com.selbero.azimov.services;

import com.selbero.azimov.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue of network tasks, run on a few daemon threads. A task is known by its uid while it waits or runs.
 */
public class HttpQueue {

    private static final String TAG = "com.selbero.azimov.services.HttpQueue";
    private static final HttpQueue sInstance = new HttpQueue();

    /**
     * Maps a uid to its task, only while that task is waiting or running.
     */
    private final Map<String, Task> mScheduled = new ConcurrentHashMap<>();
    /**
     * At most four tasks run at once and the rest wait. Daemon threads do not keep the process
     * alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "azimov-http");
        t.setDaemon(true);
        return t;
    });

    public static HttpQueue getInstance() {
        return sInstance;
    }

    public void add(final Task task) {
        final String uid = task.uid();
        if (uid != null) {
            // A second task with the same uid replaces the first in the map. Both tasks still run.
            mScheduled.put(uid, task);
        }
        mExecutor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                // The failure is only logged, and the queue tells the caller nothing.
                Log.e(TAG, "task " + uid + " failed", t);
            } finally {
                if (uid != null) {
                    // Removes the entry only if it still maps to this task, so a newer task with
                    // the same uid stays findable.
                    mScheduled.remove(uid, task);
                }
            }
        });
    }

    /**
     * Returns the task waiting or running for the given uid, or null.
     */
    public Task getTaskScheduled(String uid) {
        return uid == null ? null : mScheduled.get(uid);
    }
}
