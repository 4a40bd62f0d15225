package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;

import org.jetbrains.annotations.NotNull;

/**
 * Cluster listener that stores events received during initialization and run them when {@link #initialized()} method is
 * called.
 */
public abstract class ClusterStoreInitializableListener<T> extends InitializableListener<ClusterStoreEvent<T>>
        implements ClusterStoreListener<T> {

    /**
     * Events go through handleEvent, so those arriving before initialized() are queued and
     * replayed later.
     */
    @Override
    public final void dataChanged(@NotNull ClusterStoreEvent<T> event) {
        handleEvent(event);
    }

    /**
     * Runs for each event, replayed ones first, once initialized() has been called.
     */
    @Override
    protected abstract void processEvent(@NotNull ClusterStoreEvent<T> event);
}
