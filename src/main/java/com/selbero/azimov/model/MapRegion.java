package com.selbero.azimov.model;

import android.content.Context;

import java.io.File;

/**
 * Map regions of the event (custom map tiles are kept per event in the app folder).
 */
public class MapRegion {

    /**
     * Makes sure the tile folder of the current event exists before maps read from it. Maps are
     * drawn by the Google Maps stand-in in this build, which has no offline tiles to unpack.
     */
    public static void prepareMapTiles(Context context) {
        // One folder per event id under files/map_tiles. mkdirs() returns false instead of
        // throwing when the folder already exists or cannot be made, and the result is not
        // checked.
        File tiles = new File(new File(context.getFilesDir(), "map_tiles"), Model.getPid());
        tiles.mkdirs();
    }
}
