package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's license type.
 */
public interface LicenseType {

    String getId();
}
