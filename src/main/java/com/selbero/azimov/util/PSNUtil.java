package com.selbero.azimov.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.model.Prefs;

/**
 * Keys of the social (PSN) message feed, per tag filter (no filter = "all"). A filter's trigger
 * message is the one whose uuid is stored under {@link #getTriggerMessageKey}; when it is hidden,
 * the feed stores the last shown message under {@link #getLastMessageKey}.
 */
public class PSNUtil {

    /**
     * The keys are prefix plus filter, e.g. "PSN_TRIGGER_MESSAGE_all".
     */
    private static final String PREF_TRIGGER_MESSAGE = "PSN_TRIGGER_MESSAGE_";
    private static final String PREF_LAST_MESSAGE = "PSN_LAST_MESSAGE_";

    private static String filterName(@Nullable String tagFilter) {
        // A null filter and an empty filter share the "all" keys.
        return TextUtils.isEmpty(tagFilter) ? "all" : tagFilter;
    }

    private static String getTriggerMessageKey(@Nullable String tagFilter) {
        return PREF_TRIGGER_MESSAGE + filterName(tagFilter);
    }

    public static String getLastMessageKey(@Nullable String tagFilter) {
        return PREF_LAST_MESSAGE + filterName(tagFilter);
    }

    public static boolean isTriggerMessage(@Nullable String tagFilter, @Nullable String messageUuid) {
        // An empty uuid never matches. With no stored trigger, Prefs gives null and nothing
        // matches.
        return !TextUtils.isEmpty(messageUuid)
                && messageUuid.equals(Prefs.getInstance().get(getTriggerMessageKey(tagFilter), null));
    }
}
