package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's add-on license type, equal by id.
 */
public class AddonLicense implements LicenseType {

    private final String id;

    private AddonLicense(String id) {
        this.id = id;
    }

    public static AddonLicense fromAddonId(String id) {
        return new AddonLicense(id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AddonLicense && id.equals(((AddonLicense) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
