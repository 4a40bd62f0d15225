/*
 * Value object naming a node by cluster id and node id. Two nodes are equal when both ids match,
 * whichever ClusterNode implementation the other one is.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.subterra.base.internal.ClusterNodeId;

import org.jetbrains.annotations.NotNull;

public class ClusterNodeImpl implements ClusterNode {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String clusterId;

    @NotNull
    private final String nodeId;

    public ClusterNodeImpl(@NotNull
    String clusterId, @NotNull
    String nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @Override
    @NotNull
    public String getClusterId() {
        return clusterId;
    }

    @Override
    @NotNull
    public String getNodeId() {
        return nodeId;
    }

    @Override
    @NotNull
    public String getFullId() {
        // Joins the ids with a slash, so cluster "main" and node "n1" give "main/n1"; toString
        // returns the same text.
        return String.format("%s/%s", getClusterId(), getNodeId());
    }

    @Override
    public int hashCode() {
        // Computes 7 * (7 * 7 + clusterId hash) + nodeId hash, that is 343 + 7c + n, wrapping on
        // int overflow, from the same two fields equals compares.
        int result = 7;
        result = 7 * result + clusterId.hashCode();
        result = 7 * result + nodeId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any ClusterNode, not only this class; null fails the instanceof test and returns
        // false.
        if (!(o instanceof ClusterNode)) {
            return false;
        }
        ClusterNode other = (ClusterNode) o;
        if (!clusterId.equals(other.getClusterId()))
            return false;
        if (!nodeId.equals(other.getNodeId()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return getFullId();
    }

    @Override
    @NotNull
    public ClusterNodeId toClusterNodeId() {
        return ClusterNodeId.getNodeId(clusterId, nodeId);
    }

}
