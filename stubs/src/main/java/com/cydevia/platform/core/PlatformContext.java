package com.cydevia.platform.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's context: a service registry that the host's start fills; the
 * platform counts as initialized once a service is registered.
 */
public final class PlatformContext {

    @NotNull
    private static final PlatformContext platform = new PlatformContext();

    @NotNull
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private PlatformContext() {
    }

    public static boolean isInitialized() {
        return !platform.services.isEmpty();
    }

    @NotNull
    public static PlatformContext getPlatform() {
        return platform;
    }

    @Nullable
    public Object lookupService(@NotNull Class<?> serviceClass) {
        return services.get(serviceClass);
    }

    public <T> void registerService(@NotNull Class<T> serviceClass, @NotNull T service) {
        services.put(serviceClass, service);
    }
}
