package com.cydevia.cluster.store;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cluster store that maps string keys to serializable values.
 * 
 * 
 */
public interface ClusterMapStore<V extends Serializable> extends Map<String, V>, HasListenable<V>, IsCloseable {

    /**
     * @return the name of the store, which must be the same as the last path segment.
     */
    @NotNull
    String getName();

    /**
     * Tries to delete the store and all of its entries.
     */
    void removeWithChildren();

    /**
     * Tries to put the value to key.
     */
    boolean tryPut(@NotNull String key, @Nullable V value);

    /**
     * @return stat for the node at key or one that does not exist on error.
     */
    @NotNull
    ClusterStatProvider stat(@NotNull String key);

    /**
     * Will automatically try to cleanup entries according to the specified
     * cleanup frequency and maximum entry age.
     * 
     * @param cleanFrequency
     *            - frequency for cleanup in the given <code>unit</code>.
     * @param maxEntryAge
     *            - maximum entry age in the given <code>unit</code>.
     * @param unit
     *            the time unit for the frequency and the entry age.
     */
    void setAutoCleanupEntries(long cleanFrequency, long maxEntryAge, @NotNull TimeUnit unit);

}
