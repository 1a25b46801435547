/*
 * Filters the results array of a reply's data object into Items and wraps them in a
 * GenericCompoundBotMessageData. getItems, serialize and deserialize all delegate to that wrapped
 * object.
 */
package com.pritelor.screen.bot.data.ebapiservice;

import android.support.annotation.NonNull;

import com.pritelor.screen.bot.data.CompoundBotMessageData;
import com.pritelor.screen.bot.data.GenericCompoundBotMessageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compound payload of an eventbase reply: the "results" array of its data object, each
 * {"type":..,"serial":..}, keeping the types the config supports. Stored in the same form as
 * GenericCompoundBotMessageData.
 */
public class EbCompoundBotMessageData implements CompoundBotMessageData {
    private static final String RESULTS = "results";

    private final GenericCompoundBotMessageData mData;

    public EbCompoundBotMessageData(@NonNull EbBotApiConfig config, @NonNull JSONObject data) {
        List<Item> items = new ArrayList<>();
        // A missing or non-array results value gives an empty item list rather than an error.
        JSONArray results = data.optJSONArray(RESULTS);
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (result == null) {
                    continue;
                }
                String type = result.optString("type");
                // A missing or unparseable serial reads as -1 and is dropped, as is any type the
                // config does not support. For example, {"type":"venue","serial":"x"} is dropped,
                // and so is {"type":"room","serial":3}, since room is not in the config's type
                // list. A missing type reads as "" and is dropped as well.
                long serial = result.optLong("serial", -1);
                if (serial >= 0 && config.isSupportedType(type)) {
                    items.add(new Item(type, serial));
                }
            }
        }
        mData = new GenericCompoundBotMessageData(items);
    }

    @NonNull
    @Override
    public List<Item> getItems() {
        return mData.getItems();
    }

    @Override
    public String serialize() {
        return mData.serialize();
    }

    @Override
    public void deserialize(String data) {
        // Replaces the items with the stored ones without the type filter that the constructor
        // applies.
        mData.deserialize(data);
    }
}
