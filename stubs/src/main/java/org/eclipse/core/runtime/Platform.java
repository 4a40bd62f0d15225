package org.eclipse.core.runtime;

import java.io.File;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the host's runtime (no OSGi framework runs here): a bundle's state folder is
 * {@code <instance area>/.metadata/.plugins/<bundle id>}, created on demand; the instance area is
 * the system property osgi.instance.area, else the working folder.
 */
public final class Platform {

    private Platform() {
    }

    public static Bundle getBundle(String id) {
        // Never null here, unlike Eclipse, which returns null for an unknown bundle id.
        return () -> id;
    }

    public static IPath getStateLocation(Bundle bundle) {
        File instanceArea = new File(System.getProperty("osgi.instance.area", "."));
        File stateDir = new File(instanceArea, ".metadata/.plugins/" + bundle.getSymbolicName());
        return () -> {
            stateDir.mkdirs();
            return stateDir;
        };
    }
}
