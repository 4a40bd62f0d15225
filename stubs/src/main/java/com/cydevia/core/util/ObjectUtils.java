package com.cydevia.core.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's object helpers (not served by any registry).
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    @NotNull
    public static <T> T notNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException("Value must not be null");
        }
        return value;
    }

    public static boolean emptyString(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equalsWithNull(@Nullable Object o1, @Nullable Object o2) {
        return Objects.equals(o1, o2);
    }
}
