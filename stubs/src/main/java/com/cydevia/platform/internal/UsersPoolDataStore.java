package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's users pool data store interface.
 */
public interface UsersPoolDataStore {

    SimpleMap<String, User> getUsersMap();

    SimpleMap<LicenseType, ConcurrentPool> getPoolsMap();

    SimpleMap<LicenseType, Integer> getConfiguredConcurrentSlots();

    SimpleMap<LicenseType, NamedLicenseStatistics> getNamedLicenseStatisticsMap();

    SimpleMap<AddonLicense, AddonConfiguration> getAddonConfigurationMap();

    SimpleMap<String, Integer> getPoolGroupPeaksMap();

    void writeLock();

    void writeUnlock();

    void readLock();

    void readUnlock();

    boolean isInitialized();

    void setInitialized(boolean initialized);

    Long dataReloaded(boolean activated);

    void registerDataReloadedListener(UsersPool.DataReloadedListener listener);
}
