package com.cydevia.core.config;

import com.cydevia.core.util.variables.ObjectHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's configuration: the logout release timeout comes from the system
 * property com.cydevia.logoutReleaseTimeout (ms, default 60000).
 */
public final class Configuration implements IConfiguration {

    @NotNull
    private static final Configuration instance = new Configuration();

    private Configuration() {
    }

    @NotNull
    public static IConfiguration getInstance() {
        return instance;
    }

    @NotNull
    @Override
    public UserManagement userManagement() {
        return () -> ObjectHelper.getInt(System.getProperty("com.cydevia.logoutReleaseTimeout"), 60000);
    }
}
