package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;

/**
 * Bot api services by name; a bot source names the service its queries go to.
 */
public interface BotApiServiceManager {

    /**
     * The name is what a BotSource name is matched against.
     */
    void addService(@NonNull String name, @NonNull BotApiService service);

    /** Empty when no service has that name. */
    Flowable<BotApiServiceResponse> query(@NonNull String serviceName, @NonNull String query);
}
