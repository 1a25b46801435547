package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Event database calls to the event server: update check and file download.
 */
public class XomoAPI {

    /**
     * Forces an event (pid) in place of R.string.pid; null uses the configured one.
     */
    public static final String DEBUG_PID = null;

    /**
     * Asks the server how to update from dbVersion. New endpoint: JSON {"type":"sqlite"|"changelist","content":url}
     * or {"error_code":..}; legacy endpoint: "FULL DOWNLOAD", "DO NOTHING" or the changelist SQL.
     * With full the server is asked for the whole database, not a changelist.
     */
    public static void dbChangeListAsync(String pid, int dbVersion, boolean full, OnStringListener listener) {
        Context context = Controller.getContext();
        // This resource flag picks the endpoint, and so the reply format the listener has to
        // parse.
        boolean legacy = context.getResources().getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable);
        Map<String, Object> values = new HashMap<>();
        // The server is told the current version and build so it can answer with the changes from
        // there.
        values.put("db_version", dbVersion);
        values.put("build", Util.getVersionCode());
        values.put("full", full);
        EbApiEndpoint endpoint = legacy ? EbApiEndpoint.legacy_database_status : EbApiEndpoint.database;
        EbApiRequest.with(context, endpoint.getUrl(pid))
                .withValues(values)
                .asGet()
                .withStringListener(listener)
                .startRequest();
    }

    /**
     * Downloads the database file at url into dest (resuming a partial download), reporting progress.
     */
    public static void dbContentAsync(Context context, File dest, String url, OnProgressListener progressListener, OnFinishListener finishListener) {
        // Only one download runs per url and destination. A second call hands its listeners to the
        // running task and starts nothing.
        FileDownloader running = FileDownloader.getFileDownloaderTask(url);
        if (running != null && dest.equals(running.getDestination())) {
            running.addFileDownloadingListener(progressListener);
            running.setOnFinishListener(finishListener);
            return;
        }
        // The same url with another destination queues a separate download.
        HttpQueue.getInstance().add(new FileDownloader(dest, url, progressListener, finishListener));
    }
}
