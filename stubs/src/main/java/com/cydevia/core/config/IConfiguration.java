package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's configuration interface.
 */
public interface IConfiguration {

    @NotNull
    UserManagement userManagement();

    interface UserManagement {

        /**
         * Milliseconds after which a departed node's users are released.
         */
        long logoutReleaseTimeout();
    }
}
