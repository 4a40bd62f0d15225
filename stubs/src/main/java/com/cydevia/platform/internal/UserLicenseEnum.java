package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's user license types.
 */
public enum UserLicenseEnum implements LicenseType {
    NAMED("named"), CONCURRENT("concurrent");

    private final String id;

    UserLicenseEnum(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static UserLicenseEnum fromLicenseId(String id) {
        for (UserLicenseEnum license : values()) {
            if (license.id.equals(id)) {
                return license;
            }
        }
        return null;
    }
}
