/*
 * Tests whether a string array contains a value. A null array gives false, and TextUtils.equals
 * lets a null item match a null value.
 */
package com.selbero.azimov.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class ArrayUtil {

    public static boolean contains(@Nullable String[] array, @Nullable String value) {
        if (array != null) {
            for (String item : array) {
                if (TextUtils.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
