/*
 * Keeps bot api services in a map keyed by name and hands each query to the service registered
 * under the given name.
 */
package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import com.selbero.azimov.util.Log;

import io.reactivex.Flowable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericBotApiServiceManager implements BotApiServiceManager {
    private static final String TAG = "GenericBotApiServiceManager";

    /**
     * A ConcurrentHashMap lets services be added while queries look them up on other threads.
     * Adding a service under an existing name replaces the earlier one.
     */
    private final Map<String, BotApiService> mServices = new ConcurrentHashMap<>();

    @Override
    public void addService(@NonNull String name, @NonNull BotApiService service) {
        mServices.put(name, service);
    }

    @Override
    public Flowable<BotApiServiceResponse> query(@NonNull String serviceName, @NonNull String query) {
        BotApiService service = mServices.get(serviceName);
        // An unknown name is logged and yields a stream that completes at once with no reply.
        if (service == null) {
            Log.d(TAG, "No bot service named " + serviceName);
            return Flowable.empty();
        }
        return service.query(query);
    }
}
