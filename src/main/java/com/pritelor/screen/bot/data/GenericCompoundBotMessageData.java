/*
 * Keeps an ordered list of Items and round-trips it through a JSON array of objects keyed by the
 * TYPE and SERIAL constants. The static serialize is package-visible, so other code in the package
 * can write the same form.
 */
package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compound payload as stored: a JSON array of {"type":..,"serial":..} references.
 */
public class GenericCompoundBotMessageData implements CompoundBotMessageData {
    private static final String TAG = "GenericCompoundBotMessageData";
    static final String TYPE = "type";
    static final String SERIAL = "serial";

    /**
     * getItems hands out this list itself, so changes a caller makes show up in the next
     * serialize.
     */
    private final List<Item> mItems = new ArrayList<>();

    public GenericCompoundBotMessageData() {
    }

    public GenericCompoundBotMessageData(@NonNull List<Item> items) {
        mItems.addAll(items);
    }

    @NonNull
    @Override
    public List<Item> getItems() {
        return mItems;
    }

    @Override
    public String serialize() {
        return serialize(mItems);
    }

    @Override
    public void deserialize(String data) {
        // Clears the list first, so a null input leaves no items. A bad entry keeps the items
        // parsed before it: [{"type":"event","serial":5},{}] keeps event 5 and logs the error
        // raised on the second entry.
        mItems.clear();
        if (data == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                mItems.add(new Item(item.getString(TYPE), item.getLong(SERIAL)));
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    static String serialize(List<Item> items) {
        JSONArray array = new JSONArray();
        try {
            for (Item item : items) {
                array.put(new JSONObject().put(TYPE, item.getType()).put(SERIAL, item.getSerial()));
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        // Returns the array text even after an error, so it holds the items put before the
        // failure. An empty list gives "[]".
        return array.toString();
    }
}
