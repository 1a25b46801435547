/*
 * Static helpers that choose between older and newer Android calls by comparing
 * Build.VERSION.SDK_INT, so callers need no version checks of their own. It also looks up R fields
 * by type and name through reflection, caching each answer in a concurrent map.
 */
package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API-level dependent calls and resource ids looked up by name.
 */
public class Reflect {

    /**
     * Resource ids by "type/name"; 0 = no such resource. Cleared when a database is opened.
     */
    public static final Map<String, Integer> sResourceIds = new ConcurrentHashMap<>();

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockSize(StatFs stat) {
        // From Jelly Bean MR2 the long variant is used; the older int getters can overflow on
        // large volumes.
        return isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getBlockSizeLong() : stat.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks(StatFs stat) {
        return isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
    }

    @SuppressWarnings("deprecation")
    public static void setViewBackgroundDrawable(View view, Drawable drawable) {
        if (isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The id of R.&lt;type&gt;.&lt;name&gt;, or 0 when there is none.
     */
    public static int getResourceId(String type, String name) {
        String key = type + "/" + name;
        Integer id = sResourceIds.get(key);
        if (id == null) {
            try {
                // Reads a static int of a nested R class, e.g. type "drawable" and name "icon"
                // reads field icon of com.selbero.azimov.R$drawable; a missing class or field
                // lands in the catch and is cached as 0, so later misses skip reflection.
                id = Class.forName("com.selbero.azimov.R$" + type).getField(name).getInt(null);
            } catch (Exception e) {
                id = 0;
            }
            sResourceIds.put(key, id);
        }
        return id;
    }
}
