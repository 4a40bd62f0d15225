/*
 * init runs a fixed order of steps: it initializes the local store, marks the shared users pool
 * uninitialized, publishes the encrypted hardware key, pushes the users file, and pushes the
 * license only when one exists. The users file is then kept in step from cluster to disk: after
 * its content is put in the cluster store, a listener writes later cluster changes back to the
 * file whenever they differ from what the file holds. saveUsersFile, getExclusiveLock and
 * addLicenseListener throw UnsupportedOperationException here.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.internal.LicenseStore;
import com.cydevia.platform.internal.LocalLicenseStore;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.internal.UsersFile;
import com.cydevia.platform.internal.security.PasswordEncryptor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.PublicKey;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * License store for the coordinator: reads and saves go to the local license store, and the
 * license, users file and encrypted hardware key are also pushed to the shared cluster store.
 */
public class CoordinatorLicenseStore implements LicenseStore {

    @NotNull
    private final Logger log = Logger.getLogger(CoordinatorLicenseStore.class);

    /**
     * Seed for the PasswordEncryptor instance that encrypts the hardware key before it is put in
     * the cluster store.
     */
    @NotNull final static String NETWORK_PASS_SEED= "NETWORK_PASS_SEED_PLACEHOLDER"; 

    
    @NotNull private ClusterStoreFactory storeFactory;

    @NotNull private LicenseStore localLicenseStore;
    
    /**
     * Stays open for the object's lifetime, since saveLicense can republish at any time. The
     * one-shot stores in loadHardwareKey and markUsersPoolNotInitialized are closed at once
     * instead.
     */
    @NotNull private ClusterStore<String> licenseFileStore;
    
    public CoordinatorLicenseStore(@NotNull CuratorClient client, @NotNull IConfiguration configuration) {
        this(client, new LocalLicenseStore(configuration));
    }

    public CoordinatorLicenseStore(@NotNull CuratorClient client, @NotNull LicenseStore localLicenseStore) {
        // Only the license store is created here, and nothing is published until init runs.
        this.storeFactory = client.getStoreFactory();
        licenseFileStore = storeFactory.createStore(storeFactory.location().licensing().license());
        this.localLicenseStore = localLicenseStore;
    }

    @Override
    public void init(PublicKey publicKey) {
        // The local store is initialized before the later steps, each of which reads the hardware
        // key, the users file location or the license from it.
        localLicenseStore.init(publicKey);
        // Resets the shared initialized flag, so ClusterUsersPoolDataStore.isInitialized reports
        // false until the pool sets it again.
        markUsersPoolNotInitialized();
        loadHardwareKey();
        publishUsersFile();
        ProductLicense license = getProductLicense();
        // With no license there is nothing to publish, and the cluster license entry is left as it
        // was.
        if (license != null) {
            publishLicenseData(license);
        }
    }

    @Override
    public ProductLicense getProductLicense() {
        return localLicenseStore.getProductLicense();
    }

    @Override
    public UsersFile loadUsersFile() throws IOException {
        return localLicenseStore.loadUsersFile();
    }
    
    @Override
    public void saveLicense(@NotNull ProductLicense license) throws IOException {
        localLicenseStore.saveLicense(license);
        // The local save runs first, so if it throws IOException the cluster copy is not updated.
        publishLicenseData(license);
    }

    public void saveUsersFile(UsersFile usersFile) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUsersFileLocation() {
        return localLicenseStore.getUsersFileLocation();
    }

    @NotNull
    public Lock getExclusiveLock() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public String getCurrentHardwareKey() {
        return localLicenseStore.getCurrentHardwareKey();
    }

    @Override
    @Nullable
    public File getLicenseFileLocation() {
        return localLicenseStore.getLicenseFileLocation();
    }

    public void addLicenseListener(@NotNull LicenseStore.LicenseListener licenseListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasAnyLicense() {
        return localLicenseStore.hasAnyLicense();
    }

    private void publishUsersFile() {
        log.info("Loading users file to zookeeper...");
        String usersFileLocation = localLicenseStore.getUsersFileLocation();
        // A missing or non-regular users file stops startup with StartupException. Any
        // RuntimeException is logged with the path and rethrown, so init stops before it publishes
        // the license.
        try {
            File usersFile = new File(usersFileLocation);
            
            if(!usersFile.isFile()) {
                log.error("Unable to locate the users file");
                throw new StartupException("Start Failed: No valid users file found.");
            }
            
            ClusterStore<String> usersFileStore = storeFactory.createStore(storeFactory.location().licensing().users());
            // true adds the listener that writes cluster changes back to this file, so this store
            // is not closed.
            loadFile(usersFileStore, usersFile, true);
        } catch (RuntimeException e) {
            log.error("Failed to load users file (" + usersFileLocation + ")", e);
            throw e;
        }
        
        log.info("Licensing data loaded");
    }
    
    private void publishLicenseData(@NotNull ProductLicense license) {
        try {
            log.info("Loading license data to zookeeper...");
            // Reads the whole license file into one string for a single put, and an IOException is
            // rethrown unchecked to init or saveLicense.
            String licenseData = StringUtils.readToString(license.getLicenseFile().toInputStream());
            licenseFileStore.put(licenseData);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }    

    /**
     * The file's whole content is put before any listener is added. An IOException while reading
     * it is rethrown unchecked, and nothing is put.
     */
    private void loadFile(@NotNull ClusterStore<String> store, @NotNull final File file,  final boolean synchronize) {
        String content;
        try {
            content = FileHelper.readToString(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        store.put(content);
        if (synchronize) {
            store.getListenable().addListener(new ClusterStoreListener<String>() {
                @Override
                public void dataChanged(@NotNull final ClusterStoreEvent<String> event) {
                    // Skips events whose data matches the file's current content, which also
                    // covers an event that only repeats what the file already holds.
                    if (!isChanged(file, event.getData())) {
                        return;
                    }
                    log.info("Saving new content of the file: " + file.getAbsolutePath());
                    
                    // safeSave hands in a temporary file, and the new content is copied into that
                    // file, not into the target itself. A failed save is only logged, and the
                    // callback returns normally.
                    try {
                        FileHelper.safeSave(file, new FileHelper.ISafeSaver() {
                            @Override
                            public void save(File tmpFile) throws IOException {
                                FileHelper.copyStreamToFile(StreamUtils.getStringInputStream(event.getData()), tmpFile);
                            }
                        }, true);
                    } catch (IOException e) {
                        log.error("Failed to save new content of the file: " + file.getAbsolutePath(), e);
                    }
                }
            });
        }
    }
    
    /**
     * Returns false only when the new content is non-null and equal to the file's content, and
     * null data or an unreadable file counts as a change. Example: a file holding "a" with event
     * data "a" gives false, while event data null gives true.
     */
    private boolean isChanged(@NotNull File file, @Nullable String newContent) {
        try {
            String currentContent = FileHelper.readToString(file);
            if (newContent != null && newContent.equals(currentContent)) {
                return false;
            }
        } catch (IOException e) {
            // an unreadable file counts as changed
        } 
        return true;
    }

    private void loadHardwareKey() {
        ClusterStore<String> store = storeFactory.createStore(storeFactory.location().licensing().hardwareKey());
        // The store is closed in finally, so it is released even if encryption or the put throws.
        try {
            store.put(PasswordEncryptor.getInstance(NETWORK_PASS_SEED).encrypt(getCurrentHardwareKey()));
        } finally {
            store.close();
        }
    }

    private void markUsersPoolNotInitialized() {
        // Writes false to the same initialized location that ClusterUsersPoolDataStore reads
        // through its typed store, and closes the store in finally.
        ClusterStore<Serializable> initializedStore = storeFactory.createStore(storeFactory.location().licensing().usersPool().append("initialized"));
        try {
            initializedStore.put(false);
        } finally {
            initializedStore.close();
        }
    }
}
