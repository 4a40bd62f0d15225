/*
 * Adds and removes ClusterStoreListener callbacks, whose dataChanged method takes a
 * ClusterStoreEvent describing a change.
 */
package com.cydevia.cluster.store;

import org.jetbrains.annotations.NotNull;

public interface Listenable<T> {

    void addListener(@NotNull ClusterStoreListener<T> listener);

    void removeListener(@NotNull ClusterStoreListener<T> listener);
}
