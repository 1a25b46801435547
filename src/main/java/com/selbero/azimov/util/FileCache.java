package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache of downloaded resources (pictures, documents). A url is kept in
 * cacheDir/filecache/&lt;md5 of url&gt;.dat; files shipped in assets/cache use the same names and are
 * copied in with {@link #addDatFileToCache}. Downloads run on a small thread pool with
 * HttpURLConnection; several requests for one url share one download.
 */
public class FileCache {

    private static final String TAG = "com.selbero.azimov.util.FileCache";
    private static final String FOLDER = "filecache";
    private static final int TIMEOUT_MS = 20000;

    /** Delivery of a cached or downloaded file; newThread is true when called from the download thread. */
    public interface Listener {
        void resourceLoaded(String uri, @Nullable File file, @Nullable String errorMsg, boolean newThread);
    }

    /** Delivery of a decoded picture; newThread is true when called from a background thread. */
    public interface ListenerBitmap {
        void resourceLoaded(String uri, @Nullable Bitmap bitmap, boolean newThread);
    }

    private static FileCache sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Map<String, List<Listener>> mPending = new HashMap<>();
    /** Files known to be in the cache, by url. */
    private final Map<String, File> mKnownFiles = new ConcurrentHashMap<>();

    public static synchronized FileCache getInstance() {
        if (sInstance == null) {
            sInstance = new FileCache();
        }
        return sInstance;
    }

    private File getFolder() {
        Context context = Controller.getContext();
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /** Where the url is (or would be) cached. */
    public File getCacheFile(String url) {
        return new File(getFolder(), md5(url) + ".dat");
    }

    public boolean fileExists(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (mKnownFiles.containsKey(url)) {
            return true;
        }
        File file = getCacheFile(url);
        if (file.exists() && file.length() > 0) {
            mKnownFiles.put(url, file);
            return true;
        }
        return false;
    }

    /** Copies a shipped cache file (named like the cache's own files) into the cache. */
    public void addDatFileToCache(String fileName, InputStream input) throws IOException {
        FileUtil.writeInputToFile(input, new File(getFolder(), fileName));
    }

    /** Drops the in-memory index (files stay on disk). */
    public void emptyCaches() {
        mKnownFiles.clear();
    }

    /**
     * Delivers the cached file at once (newThread false), or downloads it and delivers it from the
     * download thread (newThread true; a null file with an error message on failure).
     */
    public void getFile(final String url, final Listener listener) {
        if (fileExists(url)) {
            listener.resourceLoaded(url, getCacheFile(url), null, false);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            listener.resourceLoaded(url, null, "No url", false);
            return;
        }
        synchronized (mPending) {
            List<Listener> waiting = mPending.get(url);
            if (waiting != null) {
                waiting.add(listener);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(listener);
            mPending.put(url, waiting);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = null;
                String error = null;
                try {
                    file = download(url);
                } catch (IOException e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                    Log.w(TAG, "download failed " + url, e);
                }
                List<Listener> listeners;
                synchronized (mPending) {
                    listeners = mPending.remove(url);
                }
                for (Listener l : listeners) {
                    l.resourceLoaded(url, file, error, true);
                }
            }
        });
    }

    private File download(String url) throws IOException {
        File target = getCacheFile(url);
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            FileUtil.writeInputToFile(connection.getInputStream(), temp);
        } finally {
            connection.disconnect();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + target);
        }
        mKnownFiles.put(url, target);
        return target;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
