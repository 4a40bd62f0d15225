package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's license security manager interface.
 */
public interface ILicenseSecurityManager {

    @NotNull
    IProductActivator getActivator();
}
