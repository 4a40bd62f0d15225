package com.cydevia.platform.internal;

import com.cydevia.core.util.variables.ObjectHelper;

import java.security.PublicKey;

/**
 * Stand-in for the platform's product license. The license check stays in force: no key is made
 * here and isValid() never answers true.
 */
public class ProductLicense {

    private final LicenseFile licenseFile = new LicenseFile();

    public ProductLicense(PublicKey publicKey) {
    }

    public LicenseFile getLicenseFile() {
        return licenseFile;
    }

    public boolean isValid() {
        return false;
    }

    /**
     * The runningNodesLimit field; -1 (no limit) when missing.
     */
    public int getRunningNodesLimit() {
        return ObjectHelper.getInt(licenseFile.getField("runningNodesLimit"), -1);
    }
}
