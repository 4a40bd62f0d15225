/*
 * Supplies licensing data from the cluster's shared coordinator store instead of local files. init
 * must run after setClusterService: it opens the license and users stores, creates the users lock,
 * and registers a listener that notifies every added LicenseListener whenever the license data
 * changes. getProductLicense parses and validates the stored license text on each call, returning
 * null when it is absent, invalid or unreadable. The users file is read and written as text
 * through its own store, while the hardware key is read from a separate store opened per call.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.LicenseFile;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseStore;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.UsersFile;
import com.cydevia.platform.internal.security.PasswordEncryptor;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

public class ClusterLicenseStore implements LicenseStore {
    /**
     * Uses the license manager's logger, so cluster license messages go to the same logger as the
     * other license messages.
     */
    private static Logger log = LicenseSecurityManager.log;

    private ClusterService service;

    private ClusterStore<String> licenseStore;

    private ClusterStore<String> usersStore;

    private Lock exclusiveLock;

    /**
     * A synchronized list still needs its own lock held while iterating, which the change listener
     * takes while copying.
     */
    @NotNull
    private Collection<LicenseListener> licenseListeners = Collections.synchronizedList(new ArrayList<>());

    private PublicKey publicKey;

    public void setClusterService(ClusterService clusterService) {
        service = clusterService;
    }

    public void addLicenseListener(@NotNull LicenseStore.LicenseListener licenseListener) {
        licenseListeners.add(licenseListener);
    }

    @Override
    public void init(PublicKey publicKey) {
        this.publicKey = publicKey;

        licenseStore = service.store().createStore(service.store().location().licensing().license());
        licenseStore.getListenable().addListener(new ClusterStoreListener<String>() {
            @Override public void dataChanged(@NotNull ClusterStoreEvent<String> event) {
                List<LicenseListener> listeners;
                // Copying under the list's lock lets listeners run without holding it, so a
                // listener that registers another listener does not disturb the loop.
                synchronized (licenseListeners) {
                    listeners = new ArrayList<>(licenseListeners);
                }
                for (LicenseListener listener : listeners) {
                    listener.licenseChanged();
                }
            }
        });
        usersStore = service.store().createStore(service.store().location().licensing().users());
        exclusiveLock = service.locks().newExclusiveLock(service.store().location().licensing().usersLock());

        // Reads the license once so its fields, or any load error, are logged during init; the
        // returned value is discarded.
        getProductLicense();
    }

    @Override
    public ProductLicense getProductLicense() {
        String newLicenseContent = licenseStore.get();
        // An empty store yields null without logging anything.
        if (newLicenseContent != null) {
            try {
                ProductLicense clusterlicense = new ProductLicense(publicKey);
                LicenseFile licenseFile = clusterlicense.getLicenseFile();
                licenseFile.load(StreamUtils.getStringInputStream(newLicenseContent));

                LicenseSecurityManager.logLicenseFields(licenseFile);

                if (!clusterlicense.isValid()) {
                    log.error("Coordinator license is invalid");
                    return null;
                }
                return clusterlicense;

            } catch (Exception e) {
                // Any load failure is logged and becomes a null result rather than a thrown
                // exception.
                log.error("Unable to read coordinator license: " + e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public boolean hasAnyLicense() {
        return true;
    }

    @Override
    public UsersFile loadUsersFile() throws IOException {
        UsersFile usersFile = new UsersFile();
        // The content is read from the users store on every call; nothing is cached in this class.
        usersFile.load(usersStore.get());
        return usersFile;
    }

    public void saveUsersFile(UsersFile usersFile) throws IOException {
        // Stores the file's toString form as the users store content.
        usersStore.put(usersFile.toString());
    }

    @Override
    public void saveLicense(@NotNull ProductLicense license) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUsersFileLocation() {
        // A fixed label, not a file path, since the users data lives in the cluster store.
        return "coordinator:/usersFile";
    }

    @NotNull
    public Lock getExclusiveLock() {
        return exclusiveLock;
    }

    @Override public File getLicenseFileLocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull public String getCurrentHardwareKey() {
        // A new store is opened on each call and closed in the finally block, including when the
        // key is missing and an exception is thrown.
        ClusterStore<String> store = service.store().createStore(service.location().licensing().hardwareKey());
        try {
            String hash = store.get();
            if (hash == null) {
                throw new RuntimeException("Hardware Key not found.");
            }
            // The stored value is encrypted and is decrypted with a fixed passphrase before being
            // returned.
            return PasswordEncryptor.getInstance("<HARDWARE_KEY_PASSPHRASE>").decrypt(hash);
        } finally {
            store.close();
        }
    }

}
