package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;

/**
 * A service that answers bot queries.
 */
public interface BotApiService {

    /**
     * The query must not be null.
     */
    Flowable<BotApiServiceResponse> query(@NonNull String query);
}
