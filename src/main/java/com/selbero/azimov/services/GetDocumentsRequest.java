/*
 * Keeps local copies of event documents in the app cache, one PDF per document key under
 * docs/<pidCode>/<eventSerial>. run resolves the document URL, queues a FileDownloader on
 * HttpQueue and reports the file or an error message to a FileCache.Listener. exists tells whether
 * a usable copy is on disk, and onResourceLoadError shows a failure to the user.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.alert.AlertUtil;

import java.io.File;

/**
 * Event documents (table docs): downloads one into the app cache, per event, and tells whether it is there.
 */
public class GetDocumentsRequest {

    public Doc getDoc(String key) {
        Doc doc = new Doc(key);
        // Returns null rather than a Doc when doc.exists() is false.
        return doc.exists() ? doc : null;
    }

    private File getFile(Context context, String pidCode, String eventSerial, Doc doc) {
        // Example: pidCode "p1", eventSerial "7" and key "abc" give <cache>/docs/p1/7/abc.pdf.
        File folder = new File(Model.getAppCacheFolder(context), "docs" + File.separator + pidCode + File.separator + eventSerial);
        return new File(folder, doc.getKey() + ".pdf");
    }

    public boolean exists(Context context, String pidCode, String eventSerial, Doc doc) {
        File file = getFile(context, pidCode, eventSerial, doc);
        // A sibling file with the extra ".gzip" suffix marks the copy as not ready, and a
        // zero-length file counts as missing.
        return file.exists() && !new File(file.getAbsolutePath() + ".gzip").exists() && file.length() > 0;
    }

    /**
     * Downloads the document (a relative url is on the event server) and hands the file, or null and an error, to listener.
     */
    public void run(Activity activity, String pidCode, String eventSerial, Doc doc, final FileCache.Listener listener, OnProgressListener progressListener) {
        final File file = getFile(activity, pidCode, eventSerial, doc);
        // Creates the folder before the download writes into it.
        file.getParentFile().mkdirs();
        String url = doc.getUrl();
        // A URL without a scheme, such as "/docs/a.pdf", gets the event server base URL in front;
        // full URLs are kept as they are.
        if (!TextUtils.isEmpty(url) && Uri.parse(url).getScheme() == null) {
            url = EbApiEndpoint.getBaseUrl() + url;
        }
        // A final copy, so the callback reports the URL that was actually requested.
        final String uri = url;
        final FileDownloader downloader = new FileDownloader(file, uri, progressListener);
        downloader.setOnFinishListener(success -> {
            // a 304 means the copy we have is current
            boolean ok = success || (downloader.getResponseCode() == 304 && file.exists());
            // On success the listener gets the file and a null error; otherwise it gets a null
            // file and the downloader's error message.
            listener.resourceLoaded(uri, ok ? file : null, ok ? null : downloader.getErrorMessage(), true);
        });
        // run returns at once; the listener is called when the queued download finishes.
        HttpQueue.getInstance().add(downloader);
    }

    public void onResourceLoadError(Activity activity, String errorMsg) {
        // A null or empty message falls back to the generic error text.
        if (TextUtils.isEmpty(errorMsg)) {
            AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
        } else {
            AlertUtil.getPopupAlert().text(errorMsg).show();
        }
    }
}
