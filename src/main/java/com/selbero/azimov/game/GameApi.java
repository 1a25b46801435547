package com.selbero.azimov.game;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.Log;

/**
 * Entry point of the event game: screens report the actions a player takes on detail pages.
 */
public class GameApi {

    private static final String TAG = "com.selbero.azimov.game.GameApi";

    private static GameApi sInstance;

    /**
     * Created lazily; synchronized so concurrent first calls share one instance.
     */
    public static synchronized GameApi getInstance() {
        if (sInstance == null) {
            sInstance = new GameApi();
        }
        return sInstance;
    }

    /**
     * Records that the player took the action on the data object; ext is the action's target
     * (address, number or link).
     */
    public void triggerActionWithDataExt(GameActionType type, DataObject dataObject, String ext) {
        // Currently only logs the action.
        Log.d(TAG, "game action " + type + " on " + dataObject + ": " + ext);
    }
}
