package com.cydevia.platform.internal;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;

/**
 * Stand-in for the platform's pooled user: the user and the node holding its slot.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;

    private final ClusterNodeId nodeId;

    public User(String userId, ClusterNodeId nodeId) {
        this.userId = userId;
        this.nodeId = nodeId;
    }

    public ClusterNodeId getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        return userId + "@" + nodeId;
    }
}
