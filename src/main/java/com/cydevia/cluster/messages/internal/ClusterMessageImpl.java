/*
 * Plain serializable value for a cluster message: the source node id, topic and data are set once
 * by the constructor and returned unchanged, and the source id is null when the publishing node
 * has no cluster id.
 */
package com.cydevia.cluster.messages.internal;

import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterMessageImpl<T extends Serializable> implements ClusterMessage<T> {
    private static final long serialVersionUID = -3176571864670693695L;
    private @Nullable ClusterNodeId sourceNodeId;
    private String topic;
    private @Nullable T data;
    
    public ClusterMessageImpl(@Nullable ClusterNodeId sourceNodeId, @NotNull String topic,
                              @Nullable T data) {
        this.sourceNodeId = sourceNodeId;
        this.topic = topic;
        this.data = data;
    }

    @Override
    public @Nullable ClusterNodeId getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public @Nullable T getData() {
        return data;
    }

    @Override
    public @NotNull String toString() {
        // Used by the debug log lines of the message service; the data is printed through its own
        // toString.
        return "ClusterMessage[topic=" + topic + ", sourceNodeId=" + sourceNodeId + ", data=" + data + "]";
    }
    
}
