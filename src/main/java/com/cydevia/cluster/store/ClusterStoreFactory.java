package com.cydevia.cluster.store;

import com.cydevia.cluster.LocationBuilder;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A ClusterStoreFactory creates or returns store objects to store data
 * permanently or ephemeral in the cluster.
 * 
 * 
 */
public interface ClusterStoreFactory {

    /**
     * @return a location builder for this store factory bound to it if it needs
     *         a special one.
     */
    @NotNull
    LocationBuilder location();

    /**
     * Creates or returns a store for typed data.
     */
    @NotNull
    <T extends Serializable> ClusterStore<T> createStore(@NotNull ILocation path);

    /**
     * Creates or returns a store for string to typed data.
     */
    @NotNull
    <V extends Serializable> ClusterMapStore<V> createMapStore(@NotNull ILocation path);

    /**
     * Creates or returns an ephemeral store for typed data.
     * <p>
     * If a node with this name already exists it will be returned.
     * 
     * @param path
     *            location to the store.
     */
    @NotNull
    <T extends Serializable> ClusterStore<T> createEphemeralStore(@NotNull ILocation path);

    /**
     * Creates or gets a ephemeral MapStore.
     * 
     * @param path
     *            node path of the store.
     * @param resendEvents
     *            <code>true</code> if the first listener added to the store is to
     *            receive the existing entries as added events.
     */
    @NotNull
    <V extends Serializable> ClusterMapStore<V> createEphemeralMapStore(@NotNull ILocation path, boolean resendEvents);
}
