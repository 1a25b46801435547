package com.selbero.azimov.interfaces;

/**
 * Follows the download of an event database.
 */
public interface DatabaseProgressObserver {

    /**
     * @param progress percentage 0..100
     */
    void onProgress(int progress);

    /**
     * error is a message text describing the failure.
     */
    void onDatabaseDownloadError(String error);
}
