package com.cydevia.cluster.coordinator;

import com.cydevia.cluster.info.ClusterNode;

import org.jetbrains.annotations.NotNull;

/**
 * Registered through CoordinatorInfoService.addNodesListener.
 */
public interface ClusterNodesListener {

    /**
     * Notifies about new cluster node
     */
    void nodeAdded(@NotNull ClusterNode node);

    /**
     * Notifies about removed cluster node
     */
    void nodeRemoved(@NotNull ClusterNode node);

}
