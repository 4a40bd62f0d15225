package com.cydevia.cluster.store;

import org.jetbrains.annotations.NotNull;

/**
 * Receives change events from a Listenable it was added to.
 */
public interface ClusterStoreListener<T> {

    /**
     * Called when a change on the store objects happens.
     */
    void dataChanged(@NotNull final ClusterStoreEvent<T> event);
}
