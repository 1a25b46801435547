package com.selbero.azimov.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.Sync;

/**
 * Puts the event and the signed-in user's values into a url's placeholders: {:pid:}, {:cid:} and
 * {:token:} (the sync token of the event, empty when signed out). Products may configure a
 * subclass (CONFIG.classUrlAuthReplacer).
 */
public class UrlAuthReplacer {

    public String replaceInUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String pid = Model.getPid();
        // The sync token is only looked up when the url asks for it.
        String token = url.contains("{:token:}") ? Sync.getToken(pid) : null;
        // Each value is percent-encoded so it cannot break the url's path or query.
        return url.replace("{:pid:}", Uri.encode(pid))
                .replace("{:cid:}", Uri.encode(Model.getCID(context)))
                .replace("{:token:}", token == null ? "" : Uri.encode(token));
    }
}
