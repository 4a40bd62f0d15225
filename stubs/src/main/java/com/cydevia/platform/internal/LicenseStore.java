package com.cydevia.platform.internal;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;

/**
 * Stand-in for the platform's license store interface: the methods the module's stores implement.
 */
public interface LicenseStore {

    void init(PublicKey publicKey);

    ProductLicense getProductLicense();

    boolean hasAnyLicense();

    UsersFile loadUsersFile() throws IOException;

    void saveLicense(ProductLicense license) throws IOException;

    String getUsersFileLocation();

    File getLicenseFileLocation();

    String getCurrentHardwareKey();

    interface LicenseListener {
        void licenseChanged();
    }
}
