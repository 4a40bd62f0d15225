package com.cydevia.subterra.base.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's node id: cluster id and node id, equal by both.
 */
public final class ClusterNodeId implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String clusterId;
    @NotNull
    private final String nodeId;

    private ClusterNodeId(@NotNull String clusterId, @NotNull String nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @NotNull
    public static ClusterNodeId getNodeId(@NotNull String clusterId, @NotNull String nodeId) {
        return new ClusterNodeId(clusterId, nodeId);
    }

    @NotNull
    public String getClusterId() {
        return clusterId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClusterNodeId && clusterId.equals(((ClusterNodeId) o).clusterId)
                && nodeId.equals(((ClusterNodeId) o).nodeId);
    }

    @Override
    public int hashCode() {
        return 31 * clusterId.hashCode() + nodeId.hashCode();
    }

    @Override
    public String toString() {
        return clusterId + "/" + nodeId;
    }
}
