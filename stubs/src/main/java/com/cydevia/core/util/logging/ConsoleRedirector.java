package com.cydevia.core.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's console capture: runs the task with System.err captured.
 */
public final class ConsoleRedirector {

    private ConsoleRedirector() {
    }

    @NotNull
    public static String redirectErr(@NotNull Runnable runnable) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            runnable.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
