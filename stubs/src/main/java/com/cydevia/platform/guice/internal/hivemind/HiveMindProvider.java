package com.cydevia.platform.guice.internal.hivemind;

import com.cydevia.platform.core.PlatformContext;
import com.google.inject.Provider;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's Guice bridge: gives the service registered in the PlatformContext.
 */
public class HiveMindProvider<T> implements Provider<T> {

    @NotNull
    private final Class<T> serviceClass;

    public HiveMindProvider(@NotNull Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public T get() {
        return serviceClass.cast(PlatformContext.getPlatform().lookupService(serviceClass));
    }
}
