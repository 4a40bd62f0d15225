package com.cydevia.platform.shutdown;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's shutdown service interface.
 */
public interface IShutdownService {

    void registerShutdownHook(@NotNull Runnable hook);

    void unregisterShutdownHook(@NotNull Runnable hook);

    void shutdown(@NotNull String reason);

    boolean isPlannedShutdown();
}
