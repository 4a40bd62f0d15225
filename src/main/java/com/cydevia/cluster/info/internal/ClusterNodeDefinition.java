/*
 * Immutable description of a node being started: its identity, control address and port, job
 * priority and optional load balancer worker URL. ClusterInfoServiceImpl.startNode takes one,
 * checks its cluster id, and writes the map from getProperties into the node's info location.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClusterNodeDefinition {

    @NotNull
    private final ClusterNode node;

    @NotNull
    private final InetAddress address;

    private final int port;

    private final int jobPriority;

    @Nullable
    private final String loadBalancerWorkerUrl;

    /**
     * loadBalancerWorkerUrl may be null, and no argument is checked here.
     */
    public ClusterNodeDefinition(@NotNull
    ClusterNode node, @NotNull
    InetAddress address, int port, int jobPriority, String loadBalancerWorkerUrl) {
        this.node = node;
        this.address = address;
        this.port = port;
        this.jobPriority = jobPriority;
        this.loadBalancerWorkerUrl = loadBalancerWorkerUrl;
    }

    @NotNull
    public ClusterNode getNode() {
        return node;
    }

    @NotNull
    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getJobPriority() {
        return jobPriority;
    }

    public String getLoadBalancerWorkerUrl() {
        return loadBalancerWorkerUrl;
    }

    @NotNull
    public Map<NodeProperty<?>, String> getProperties() {
        // A new insertion-ordered map is built on each call, with every value already a string.
        // The address goes through the INET_ADDRESS property's own toString, and port and priority
        // become decimals, so a port of 8887 becomes "8887".
        Map<NodeProperty<?>, String> properties = new LinkedHashMap<NodeProperty<?>, String>();
        properties.put(NodeProperty.CLUSTER_ID, node.getClusterId());
        properties.put(NodeProperty.NODE_ID, node.getNodeId());
        properties.put(NodeProperty.INET_ADDRESS, NodeProperty.INET_ADDRESS.toString(address));
        properties.put(NodeProperty.PORT, String.valueOf(port));
        properties.put(NodeProperty.JOB_PRIORITY, String.valueOf(jobPriority));
        // The worker URL entry is present only when it is non-null, so a reader finds it missing
        // rather than null.
        if (loadBalancerWorkerUrl != null) {
            properties.put(NodeProperty.LOAD_BALANCER_WORKER_URL, loadBalancerWorkerUrl);
        }
        return properties;
    }
}
