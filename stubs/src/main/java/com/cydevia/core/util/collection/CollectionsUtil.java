package com.cydevia.core.util.collection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's collection helpers.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    /**
     * Comma-separated items, trimmed, empty ones left out; null gives an empty list.
     */
    @NotNull
    public static List<String> fromString(@Nullable String text) {
        List<String> result = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    @Nullable
    public static <T> T getFirst(@Nullable List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
