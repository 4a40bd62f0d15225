package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's throwable helpers.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Unchecked throwables are rethrown as they are, checked ones as the given wrapper.
     */
    public static void rethrowAsUnchecked(@NotNull Throwable th, @NotNull RuntimeException wrapper) {
        if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
        throw wrapper;
    }
}
