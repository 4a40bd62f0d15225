package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's product activator interface.
 */
public interface IProductActivator {

    void addListener(@NotNull IActivationListener listener);

    @Nullable
    ProductLicense getActivatedLicense();

    interface IActivationListener {
        void activated(@NotNull ProductLicense license);
    }
}
