package com.cydevia.cluster.store;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ClusterStore stores a value at a location in the cluster.
 * 
 * 
 */
public interface ClusterStore<T extends Serializable> extends HasListenable<T>, IsCloseable {

    /**
     * @return the name of the store, which must be the same as the last path segment.
     */
    @NotNull
    String getName();

    /**
     * @return the value in the store or <code>null</code> if it is not existing
     *         or empty.
     */
    @Nullable
    T get();

    /**
     * @return <code>true</code> if the data could be successfully put in the
     *         store.
     */
    boolean put(@Nullable T data);

    /**
     * Removes the data at store and returns it.
     * 
     * @return the removed value. May be <code>null</code> if no value was
     *         stored or it could not be deserialized from the store.
     */
    T remove();

    /**
     * @return stat for the node or one that does not exist on error.
     */
    @NotNull
    ClusterStatProvider stat();
}
