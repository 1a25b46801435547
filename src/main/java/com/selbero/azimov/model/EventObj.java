package com.selbero.azimov.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.util.Log;

/**
 * Opens the media links of detail rows (video, music, Google Play) in the apps that handle them.
 */
public final class EventObj {

    private static final String TAG = "com.selbero.azimov.model.EventObj";

    private EventObj() {
    }

    /** Plays a video link: a web page (e.g. YouTube) opens as is, a media file as video. */
    public static void quickPlayVideo(Activity activity, String link) {
        open(activity, link, isWebPage(link) ? null : "video/*");
    }

    public static void playMusicLink(Activity activity, String link) {
        open(activity, link, isWebPage(link) ? null : "audio/*");
    }

    /** Opens a Google Play link (market:// or play.google.com). */
    public static void playGooglePlayLink(Context context, String link) {
        open(context, link, null);
    }

    private static boolean isWebPage(String link) {
        final String path = Uri.parse(link).getLastPathSegment();
        // A link without a path segment counts as a web page. The extension check is
        // case-sensitive, so ".MP4" also counts as one.
        return path == null || !path.matches(".*\\.(mp4|m4v|3gp|webm|mkv|mp3|m4a|aac|ogg|wav)$");
    }

    private static void open(Context context, String link, String mimeType) {
        if (context == null || TextUtils.isEmpty(link)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a type, Android picks the app from the URI (browser, video site app); with a
        // type, only players of that media qualify.
        if (mimeType == null) {
            intent.setData(Uri.parse(link));
        } else {
            intent.setDataAndType(Uri.parse(link), mimeType);
        }
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a non-Activity context without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + link, e);
        }
    }
}
