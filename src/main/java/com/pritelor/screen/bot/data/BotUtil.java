package com.pritelor.screen.bot.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.model.Attendee;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

/**
 * Guids of bots, users and messages, as stored in bot_message.
 */
public class BotUtil {
    private static final String PREFS = "com.pritelor.screen.bot";
    private static final String PREF_ANONYMOUS_GUID = "anonymous_guid";

    private BotUtil() {
    }

    /** Stable per bot id, so stored messages can be matched to their bot. */
    @NonNull
    public static String getBotGuid(long botId) {
        // For example, id 42 gives "bot:42".
        return "bot:" + botId;
    }

    /** Same sender, recipient and time give the same guid. */
    @NonNull
    public static String getMessageGuid(String senderGuid, String recipientGuid, Date date) {
        // Time counts in milliseconds, so two messages between the same pair in the same
        // millisecond share a guid. A null guid joins in as the text "null", and a null date
        // throws.
        String key = senderGuid + "|" + recipientGuid + "|" + date.getTime();
        // A name-based UUID depends only on the key, so the same message gets the same guid on
        // every run.
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
    }

    @Nullable
    public static String getGuid(@Nullable Attendee attendee) {
        // For example, serial 7 gives "attendee:7".
        return attendee == null ? null : "attendee:" + attendee.serial();
    }

    /** Guid of the user of this install when no attendee is logged in; made once and kept. */
    @NonNull
    public static synchronized String getAnonymousGuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(PREF_ANONYMOUS_GUID, null);
        if (guid == null) {
            guid = "anonymous:" + UUID.randomUUID();
            // commit writes synchronously, so the guid is saved before it is returned.
            prefs.edit().putString(PREF_ANONYMOUS_GUID, guid).commit();
        }
        return guid;
    }
}
