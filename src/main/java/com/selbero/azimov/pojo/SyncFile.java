package com.selbero.azimov.pojo;

import android.support.annotation.Nullable;

import java.io.File;

/**
 * A file reference shared between threads (the downloaded database waiting to be opened).
 */
public class SyncFile {

    private File mFile;

    public synchronized void setFile(@Nullable File file) {
        mFile = file;
    }

    @Nullable
    public synchronized File getFile() {
        return mFile;
    }

    /**
     * True when a file is set and exists.
     */
    public synchronized boolean hasWaiting() {
        // The file's existence is checked on every call, so a file deleted after setFile no longer
        // counts as waiting.
        return mFile != null && mFile.exists();
    }
}
