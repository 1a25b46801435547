/*
 * Resolves compound payload items to displayable results by loading each event, venue or index
 * object by serial from the event database, and turns results back into a payload of type and
 * serial pairs. Lookups go through a cache keyed by type and serial. The cache is emptied when the
 * database reports a completed update, so lookups after a data refresh load fresh names, subtitles
 * and links.
 */
package com.pritelor.screen.bot.domain.compound;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.pritelor.screen.bot.Config;
import com.pritelor.screen.bot.data.BotMessageData;
import com.pritelor.screen.bot.data.CompoundBotMessageData;
import com.pritelor.screen.bot.data.GenericCompoundBotMessageData;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves compound references ("event", "venue" or "index" + serial) against the event database.
 * Resolved results are cached until the database is updated.
 */
public class DefaultCompoundItemFactory implements CompoundItemFactory, Model.OnDatabaseUpdateCompleteListener {

    /**
     * Keys look like "venue:42". A concurrent map is used because the clear in
     * onDatabaseUpdateComplete runs on a worker thread.
     */
    private final Map<String, CompoundBotResult> mCache = new ConcurrentHashMap<>();

    public DefaultCompoundItemFactory(Config config) {
    }

    @WorkerThread
    @Override
    public void onDatabaseUpdateComplete() {
        mCache.clear();
    }

    @NonNull
    @Override
    public List<CompoundBotResult> buildResults(@Nullable String intent, BotMessageData data) {
        List<CompoundBotResult> results = new ArrayList<>();
        // A payload that is not compound data yields an empty list, and so does a null payload,
        // because instanceof is false for null.
        if (data instanceof CompoundBotMessageData) {
            for (CompoundBotMessageData.Item item : ((CompoundBotMessageData) data).getItems()) {
                String key = item.getType() + ":" + item.getSerial();
                CompoundBotResult result = mCache.get(key);
                // A miss is loaded and cached only when the object is found; an item whose object
                // does not exist is looked up again on every call and left out of the result.
                if (result == null) {
                    result = loadResult(item.getType(), item.getSerial());
                    if (result != null) {
                        mCache.put(key, result);
                    }
                }
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    @NonNull
    @Override
    public BotMessageData buildMessageData(List<CompoundBotResult> results) {
        List<CompoundBotMessageData.Item> items = new ArrayList<>();
        for (CompoundBotResult result : results) {
            items.add(new CompoundBotMessageData.Item(result.getType(), result.getSerial()));
        }
        // Only type and serial are kept, which is all buildResults needs to load the same results
        // again.
        return new GenericCompoundBotMessageData(items);
    }

    @Nullable
    private CompoundBotResult loadResult(String type, long serial) {
        DataObject object;
        // Any other type yields null, so buildResults skips that item.
        switch (type) {
            case "event":
                object = new Event(serial);
                break;
            case "venue":
                object = new Venue(serial);
                break;
            case "index":
                object = new Index(serial);
                break;
            default:
                return null;
        }
        if (!object.exist()) {
            return null;
        }
        // Title is the object's name, subtitle its "subtitle" value, and link the Nav to the
        // object as a Uri.
        return new CompoundBotResult(type, serial, object.name(), object.getValue("subtitle"),
                new Nav(object).toUri());
    }
}
