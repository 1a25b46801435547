package com.pritelor.screen.bot.domain.compound;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.screen.bot.data.BotMessageData;

import java.util.List;

/**
 * Converts between compound message payloads and their results.
 */
public interface CompoundItemFactory {

    /** The results the payload refers to that exist; empty when none do or it is not compound. */
    @NonNull
    List<CompoundBotResult> buildResults(@Nullable String intent, BotMessageData data);

    /** A payload that buildResults turns back into the same results. */
    @NonNull
    BotMessageData buildMessageData(List<CompoundBotResult> results);
}
