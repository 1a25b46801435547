/*
 * Clamps values into a range and parses numbers from text, returning a fallback instead of
 * throwing on bad input.
 */
package com.selbero.azimov.util;

import android.support.annotation.Nullable;

public class MathUtil {

    public static int clamp(int value, int min, int max) {
        // When min exceeds max the result is min; clamp(15, 0, 10) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The parsed value, or defaultValue when the text is null or not a number. */
    public static Long parseLong(@Nullable String text, @Nullable Long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; "4.2" or a value beyond the long
            // range throws NumberFormatException and falls back.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Integer parseInteger(@Nullable String text, @Nullable Integer defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Values outside the int range fall back to defaultValue just as non-numbers do.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
