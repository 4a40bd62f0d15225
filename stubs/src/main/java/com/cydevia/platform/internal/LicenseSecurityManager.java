package com.cydevia.platform.internal;

import com.cydevia.core.util.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's license security manager. init keeps the kicker and calls the
 * store's init with no key. The activator holds no activated license
 * unless a test's own call activates one; no start or setting does.
 */
public final class LicenseSecurityManager implements ILicenseSecurityManager {

    public static final Logger log = Logger.getLogger(LicenseSecurityManager.class);

    public interface IUsersKicker {
        void kick(@NotNull String userId);
    }

    private static final LicenseSecurityManager instance = new LicenseSecurityManager();

    private final ProductActivator activator = new ProductActivator();

    private IUsersKicker usersKicker;

    @NotNull
    public static ILicenseSecurityManager getLicenseManager() {
        return instance;
    }

    public static void init(@NotNull LicenseStore licenseStore, @NotNull UsersPoolDataStore usersPoolDataStore,
            @NotNull IUsersKicker usersKicker) {
        instance.usersKicker = usersKicker;
        licenseStore.init(null);
    }

    /**
     * Logs a user out of every node through the kicker given to init.
     */
    public static void kickUser(@NotNull String userId) {
        instance.usersKicker.kick(userId);
    }

    public static void logLicenseFields(@NotNull LicenseFile licenseFile) {
        log.info("License fields: " + licenseFile);
    }

    public static void logLicenseError(@NotNull String message) {
        log.error(message);
    }

    @NotNull
    @Override
    public IProductActivator getActivator() {
        return activator;
    }

    public static final class ProductActivator implements IProductActivator {

        private final List<IActivationListener> listeners = new CopyOnWriteArrayList<>();

        private volatile ProductLicense activatedLicense;

        @Override
        public void addListener(@NotNull IActivationListener listener) {
            listeners.add(listener);
        }

        @Override
        public ProductLicense getActivatedLicense() {
            return activatedLicense;
        }

        public void activate(@NotNull ProductLicense license) {
            activatedLicense = license;
            for (IActivationListener listener : listeners) {
                listener.activated(license);
            }
        }
    }
}
