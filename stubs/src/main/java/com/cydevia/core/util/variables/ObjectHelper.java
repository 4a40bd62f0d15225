package com.cydevia.core.util.variables;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's value parsing helpers: a missing or bad text gives the default.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static int getInt(@Nullable String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getPBoolean(@Nullable String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = value.trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        if (text.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }
}
