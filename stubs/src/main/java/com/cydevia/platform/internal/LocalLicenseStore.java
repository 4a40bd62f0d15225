package com.cydevia.platform.internal;

import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HexFormat;

/**
 * Stand-in for the platform's local license store: the license file (license.properties) and
 * the users file (users) lie in the folder named by the system property com.cydevia.licenseFolder
 * (default: ./license). The hardware key is a digest of this machine's host name.
 */
public class LocalLicenseStore implements LicenseStore {

    private PublicKey publicKey;

    public LocalLicenseStore(IConfiguration configuration) {
    }

    private static File folder() {
        return new File(System.getProperty("com.cydevia.licenseFolder", "license"));
    }

    @Override
    public void init(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public ProductLicense getProductLicense() {
        if (!hasAnyLicense()) {
            return null;
        }
        try {
            ProductLicense license = new ProductLicense(publicKey);
            license.getLicenseFile().load(StreamUtils.getStringInputStream(FileHelper.readToString(getLicenseFileLocation())));
            return license.isValid() ? license : null;
        } catch (IOException e) {
            LicenseSecurityManager.logLicenseError("Unable to read the license: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean hasAnyLicense() {
        return getLicenseFileLocation().isFile();
    }

    @Override
    public UsersFile loadUsersFile() throws IOException {
        UsersFile usersFile = new UsersFile();
        usersFile.load(FileHelper.readToString(new File(getUsersFileLocation())));
        return usersFile;
    }

    @Override
    public void saveLicense(ProductLicense license) throws IOException {
        folder().mkdirs();
        try (InputStream in = license.getLicenseFile().toInputStream()) {
            Files.copy(in, getLicenseFileLocation().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String getUsersFileLocation() {
        return new File(folder(), "users").getAbsolutePath();
    }

    @Override
    public File getLicenseFileLocation() {
        return new File(folder(), "license.properties").getAbsoluteFile();
    }

    @Override
    public String getCurrentHardwareKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new RuntimeException("Unable to compute the hardware key", e);
        }
    }
}
