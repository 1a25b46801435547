/*
 * Copies an HTTP body from an input stream into an open file stream on the calling thread and
 * notifies progress listeners as bytes arrive. For a resumed download, the bytes already on disk
 * count toward progress. After the copy it checks the byte count against the expected total and
 * verifies an optional Content-MD5 over the received file. For a gzip download it then inflates
 * the gzip file into the destination and deletes the gzip file. setGzipDownload and setContentMD5
 * take effect only when called before start.
 */
package com.selbero.azimov.services;

import android.util.Base64;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Copies a download into its file reporting progress; a gzip download is checked against its
 * Content-MD5 and unpacked into the destination once complete.
 */
public class StreamFromStream {

    private static final String TAG = "com.selbero.azimov.services.StreamFromStream";
    /**
     * 16 KiB chunk size used for copying, unpacking and hashing.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    private final FileOutputStream mOut;
    private final InputStream mIn;
    /**
     * A copy-on-write list, so iterating it in notifyProgress never fails if another thread adds a
     * listener.
     */
    private final List<OnProgressListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Bytes already in the file before this stream started; mLength is the body length, and zero
     * or less means unknown.
     */
    private final long mAlreadyDone;
    private final int mLength;
    private final File mDestination;
    /**
     * When set, the received bytes are taken to be in this file, and the destination is produced
     * by unpacking it.
     */
    private File mGzipFile;
    private String mContentMD5;

    public StreamFromStream(FileOutputStream out, InputStream in, OnProgressListener listener, long done, int length, File destination) {
        mOut = out;
        mIn = in;
        mAlreadyDone = done;
        mLength = length;
        mDestination = destination;
        addFileDownloadingListener(listener);
    }

    public void addFileDownloadingListener(OnProgressListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void setGzipDownload(File gzipFile) {
        mGzipFile = gzipFile;
    }

    public void setContentMD5(String contentMD5) {
        mContentMD5 = contentMD5;
    }

    /**
     * Streams everything on the calling thread; throws if the data is incomplete or corrupt.
     */
    public void start() throws IOException {
        // a resumed (206) body carries only the rest of the file
        final long total = mLength > 0 ? mAlreadyDone + mLength : -1;
        // Example: 4096 bytes already on disk and a length of 1000 give a total of 5096, and
        // counting starts at 4096; with an unknown length the total is -1.
        long done = mAlreadyDone;
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = mIn.read(buffer)) != -1) {
            mOut.write(buffer, 0, read);
            done += read;
            // With an unknown total, each call reports done as the total, so no fraction is
            // available.
            notifyProgress(done, total > 0 ? total : done);
        }
        mOut.flush();
        // A stream that ended early with a known length fails here; with an unknown length there
        // is nothing to check.
        if (total > 0 && done < total) {
            throw new IOException("download incomplete " + done + "/" + total);
        }
        // The hash covers the bytes as received, which for a gzip download means the packed file
        // before unpacking.
        File received = mGzipFile != null ? mGzipFile : mDestination;
        // The header value is trimmed before the compare; on a mismatch, the received file and the
        // header file stored beside the destination are deleted before the exception.
        if (mContentMD5 != null && mContentMD5.length() > 0 && !mContentMD5.trim().equals(md5Base64(received))) {
            received.delete();
            new File(mDestination.getPath() + FileDownloader.HEADER_FILE_SUFFIX).delete();
            throw new IOException("Content-MD5 mismatch");
        }
        if (mGzipFile != null) {
            // Unpacks over the destination, since FileOutputStream truncates it first.
            unzip(mGzipFile, mDestination);
            mGzipFile.delete();
        }
        // A final call with done equal to total marks completion, even when the length was
        // unknown.
        notifyProgress(done, done);
    }

    private void notifyProgress(long done, long total) {
        for (OnProgressListener listener : mListeners) {
            listener.onProgressChange(done, total);
        }
    }

    private static void unzip(File gzip, File destination) throws IOException {
        // try-with-resources closes both streams, even when inflating fails on corrupt data.
        try (InputStream in = new GZIPInputStream(new FileInputStream(gzip));
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static String md5Base64(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // NO_WRAP gives a single-line Base64 string that can be compared with the trimmed
            // header value.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "md5", e);
            return "";
        }
    }
}
