/*
 * Keeps the users pool's shared state in cluster storage: each map the pool uses is a
 * SimpleClusterMap, which turns its keys into strings through a KeySerializer and holds entries in
 * a ClusterMapStore under its own child of the users-pool location. A cluster read/write lock
 * guards this data, and a thread-local flag lets a thread that holds the write lock make further
 * lock calls without blocking on itself. An initialized flag and a reload ticker live in
 * single-value stores, and dataReloaded writes a new ticker that ReloadListener hands on to the
 * pool's listeners. Without both a store factory and a locks builder, the maps, stores and lock
 * stay null, so those members can be used only in cluster mode.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.locks.ClusterLocksBuilder;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.platform.internal.AddonConfiguration;
import com.cydevia.platform.internal.AddonLicense;
import com.cydevia.platform.internal.ConcurrentPool;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.NamedLicenseStatistics;
import com.cydevia.platform.internal.ReloadTicker;
import com.cydevia.platform.internal.SimpleMap;
import com.cydevia.platform.internal.User;
import com.cydevia.platform.internal.UsersPool;
import com.cydevia.platform.internal.UsersPoolDataStore;
import com.cydevia.subterra.base.internal.ClusterNodeId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterUsersPoolDataStore implements UsersPoolDataStore {

    /**
     * Adapts a string-keyed ClusterMapStore to SimpleMap<K, V>, and every key passes through the
     * serializer, so keyToString and keyFromString must round-trip or keySet and entrySet return
     * keys that differ from the ones put. It reads the outer store field, so it is an inner class
     * and must be built after the constructor has assigned store.
     */
    @SuppressWarnings("serial")
    private class SimpleClusterMap<K, V extends Serializable> implements SimpleMap<K, V> {

        private final ClusterMapStore<V> mapStore;

        @NotNull
        private KeySerializer<K> serializer;

        public SimpleClusterMap(@NotNull ILocation location, @NotNull KeySerializer<K> serializer) {
            this.serializer = serializer;
            // store here is the outer field, which the constructor sets before it builds any of
            // the maps.
            mapStore = store.createMapStore(location);
        }

        @Override
        public void put(K key, V value) {
            mapStore.put(serializer.keyToString(key), value);
        }

        @Override
        public V get(K key) {
            return mapStore.get(serializer.keyToString(key));
        }

        @Override
        public void clear() {
            mapStore.removeWithChildren();
        }

        @Override
        public boolean containsKey(K key) {
            return mapStore.containsKey(serializer.keyToString(key));
        }

        @Override
        public int size() {
            return mapStore.size();
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            // Copies into a fresh HashMap with decoded keys, so the returned set is detached from
            // the cluster store. If two stored strings decode to the same key, the later entry
            // wins.
            Map<K, V> newMap = new HashMap<>();
            for (Map.Entry<String, V> entry : mapStore.entrySet()) {
                newMap.put(serializer.keyFromString(entry.getKey()), entry.getValue());
            }

            return newMap.entrySet();
        }

        @Override
        public Set<K> keySet() {
            // The decoded keys are gathered into a new set, so removing from it does not touch the
            // stored entries.
            Set<K> keySet = new HashSet<>();
            for (String key : mapStore.keySet()) {
                keySet.add(serializer.keyFromString(key));
            }

            return keySet;
        }

        @Override
        public Collection<V> values() {
            return mapStore.values();
        }

        @Override
        public V remove(K key) {
            return mapStore.remove(serializer.keyToString(key));
        }

        @Override
        public Map<K, V> getMap() {
            // Builds the same detached, key-decoded copy as entrySet.
            Map<K, V> newMap = new HashMap<>();
            for (Map.Entry<String, V> entry : mapStore.entrySet()) {
                newMap.put(serializer.keyFromString(entry.getKey()), entry.getValue());
            }

            return newMap;
        }
    }

    private final SimpleMap<String, User> users;
    private final SimpleMap<String, Integer> poolsPeaks;
    private final SimpleMap<LicenseType, ConcurrentPool> pools;
    private final SimpleMap<LicenseType, Integer> configuredConcurrentSlots;
    private final SimpleMap<LicenseType, NamedLicenseStatistics> namedLicenseStatisticsMap;
    private final SimpleMap<AddonLicense, AddonConfiguration> addonConfigurationMap;
    private final ReadWriteLock lock;
    private final ClusterStore<Boolean> initialized;
    private final ClusterStore<ReloadTicker> reloadTicker;
    private final ClusterStoreFactory store;
    private final ClusterNodeId node;

    /**
     * Per-thread record of whether this thread holds the write lock taken through writeLock, false
     * by default for each thread. It makes the write lock count only once per thread: two
     * writeLock calls take the lock once, the first writeUnlock releases it, and the second
     * writeUnlock does nothing.
     */
    @NotNull
    private final ThreadLocal<Boolean> hasWriteLock = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }

    };

    /**
     * In cluster mode this takes the store, the locks and this node's id from the service.
     * Otherwise it passes three nulls, which leaves the maps, stores and lock unset.
     */
    public ClusterUsersPoolDataStore(@NotNull ClusterService clusterService) {
        this(clusterService.isCluster() ? clusterService.store() : null,
                clusterService.isCluster() ? clusterService.locks() : null,
                clusterService.isCluster() ? clusterService.info().getThisNode().toClusterNodeId() : null);
    }

    /**
     * The maps, stores and lock need both store and locksBuilder, while node is kept either way
     * and is only returned by getNodeId. The lock takes its own usersPoolLock location, which is
     * separate from the data under the users-pool location.
     */
    public ClusterUsersPoolDataStore(@Nullable ClusterStoreFactory store, @Nullable ClusterLocksBuilder locksBuilder, @Nullable ClusterNodeId node) {
        this.store = store;
        this.node = node;

        if (store != null && locksBuilder != null) {
            ILocation usersPoolLocation = store.location().licensing().usersPool();
            users = new SimpleClusterMap<>(usersPoolLocation.append("users"), new StringSerializer());
            poolsPeaks = new SimpleClusterMap<>(usersPoolLocation.append("poolPeaks"), new StringSerializer());
            pools = new SimpleClusterMap<>(usersPoolLocation.append("pools"), new LicenseTypeSerializer());
            configuredConcurrentSlots = new SimpleClusterMap<>(usersPoolLocation.append("configuredConcurrentSlots"), new LicenseTypeSerializer());
            namedLicenseStatisticsMap = new SimpleClusterMap<>(usersPoolLocation.append("namedLicenseStatistics"), new LicenseTypeSerializer());
            addonConfigurationMap = new SimpleClusterMap<>(usersPoolLocation.append("addonBundleMap"), new AddonSerializer());
            // CoordinatorLicenseStore resets this same initialized location to false during its
            // init.
            initialized = store.createStore(usersPoolLocation.append("initialized"));
            reloadTicker = store.createStore(usersPoolLocation.append("reloadTicker"));
            lock = locksBuilder.newReadWriteLock(store.location().licensing().usersPoolLock());
        } else {
            users = null;
            pools = null;
            poolsPeaks = null;
            configuredConcurrentSlots = null;
            namedLicenseStatisticsMap = null;
            addonConfigurationMap = null;
            initialized = null;
            reloadTicker = null;
            lock = null;
        }
    }

    @Override
    public SimpleMap<String, User> getUsersMap() {
        return users;
    }

    @Override
    public SimpleMap<LicenseType, ConcurrentPool> getPoolsMap() {
        return pools;
    }

    @Override
    public SimpleMap<LicenseType, Integer> getConfiguredConcurrentSlots() {
        return configuredConcurrentSlots;
    }

    @Override
    public SimpleMap<LicenseType, NamedLicenseStatistics> getNamedLicenseStatisticsMap() {
        return namedLicenseStatisticsMap;
    }

    @Override
    public SimpleMap<AddonLicense, AddonConfiguration> getAddonConfigurationMap() {
        return addonConfigurationMap;
    }

    @Override
    public void writeLock() {
        if (!hasWriteLock.get()) {
            lock.writeLock().lock();
            hasWriteLock.set(true);
        }
    }

    @Override
    public void writeUnlock() {
        if (hasWriteLock.get()) {
            lock.writeLock().unlock();
            hasWriteLock.set(false);
        }
    }

    @Override
    public void readLock() {
        if (!hasWriteLock.get()) {
            lock.readLock().lock();
        }
    }

    @Override
    public void readUnlock() {
        if (!hasWriteLock.get()) {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isInitialized() {
        // An unset store reads as null, which counts as not initialized.
        Boolean init = initialized.get();
        return init != null ? init.booleanValue() : false;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized.put(initialized);
    }

    @Override
    public Long dataReloaded(boolean activated) {
        // The ticker carries the current wall-clock time and the activated flag, and the caller
        // gets the same time back.
        long time = System.currentTimeMillis();
        reloadTicker.put(new ReloadTicker(time, activated));
        return time;
    }

    @Override
    public void registerDataReloadedListener(UsersPool.DataReloadedListener listener) {
        // Wraps the pool listener so that it receives the ReloadTicker carried by each store event
        // on the ticker store.
        reloadTicker.getListenable().addListener(new ReloadListener(listener));
    }

    @Nullable
    public ClusterNodeId getNodeId() {
        return node;
    }

    @Override
    public SimpleMap<String, Integer> getPoolGroupPeaksMap() {
        return poolsPeaks;
    }

    /**
     * Passes each event's data on to the users-pool reload callback unchanged.
     */
    private static class ReloadListener implements ClusterStoreListener<ReloadTicker> {

        private final UsersPool.DataReloadedListener listener;

        public ReloadListener(UsersPool.DataReloadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void dataChanged(@NotNull ClusterStoreEvent<ReloadTicker> event) {
            listener.dataReloaded(event.getData());
        }

    }

}
