/*
 * Builds, at construction time, a read-only snapshot of all clusters and their nodes for
 * monitoring, queried from the coordinator info service. init asks for the clusters and calls
 * createInstance for each one, which calls createNodes to collect that cluster's nodes and their
 * activity. Both levels are sorted by label with an alphabetical comparator and wrapped as
 * unmodifiable lists. Any exception sets the hasError flag and is logged, so callers get partial
 * data plus the flag instead of an exception.
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.core.util.collection.AlphabeticalComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MonitoringData {

    /**
     * One cluster as displayed. It holds the combined label, the link to the instance, the
     * optional load balancer manager link, whether it counts as a cluster, whether any node is
     * active, and its sorted nodes.
     */
    public static class Instance {
        @NotNull
        private final String label;

        @NotNull
        private final String url;

        @Nullable
        private final String loadBalancerUrl;

        private final boolean isCluster;

        private final boolean isActive;

        @NotNull
        private final List<Node> nodes;

        public Instance(@NotNull String label, @NotNull String url, @Nullable String loadBalancerUrl,
                boolean isCluster, boolean isActive, @NotNull List<Node> nodes) {
            this.label = label;
            this.url = url;
            this.loadBalancerUrl = loadBalancerUrl;
            this.isCluster = isCluster;
            this.isActive = isActive;
            this.nodes = nodes;
        }

        @NotNull
        public String getLabel() {
            return label;
        }

        @NotNull
        public String getUrl() {
            return url;
        }

        @Nullable
        public String getLoadBalancerManagerUrl() {
            return loadBalancerUrl;
        }

        public boolean isCluster() {
            return isCluster;
        }

        public boolean isActive() {
            return isActive;
        }

        @NotNull
        public List<Node> getNodes() {
            return nodes;
        }
    }

    /**
     * One node as displayed. Its label is the node id, its link is derived from the worker URL,
     * and it records whether the node was in the active set.
     */
    public static class Node {
        @NotNull
        private final String label;

        @Nullable
        private final String workerUrl;

        private final boolean active;

        @Nullable
        private final String url;

        public Node(@NotNull String label, @Nullable String workerUrl, @Nullable String url, boolean active) {
            this.label = label;
            this.workerUrl = workerUrl;
            this.url = url;
            this.active = active;
        }

        @NotNull
        public String getLabel() {
            return label;
        }

        /**
         * This is private, but the enclosing class reads it in createInstance to decide whether a
         * single-node instance counts as a cluster.
         */
        @Nullable
        private String getWorkerUrl() {
            return workerUrl;
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        public boolean isActive() {
            return active;
        }
    }

    private static final Logger log = Logger.getLogger(MonitoringData.class);

    @NotNull
    private final CoordinatorInfoService service;

    /**
     * This is assigned once by init and never changed. It holds the instances built before any
     * failure.
     */
    private List<Instance> instances;

    @NotNull
    private final Comparator<String> comparator = new AlphabeticalComparator();

    /**
     * Set by init or createNodes on any exception and never cleared.
     */
    private boolean hasError;

    public MonitoringData(@NotNull CoordinatorInfoService service) {
        this.service = service;
        // Data is fetched only here, so getInstances reflects the cluster state at construction
        // time.
        this.init();
    }

    private void init() {
        List<Instance> result = new ArrayList<>();
        try {
            List<ClusterInfo> clusters = service.getClusters(false);
            for (ClusterInfo clusterInfo : clusters) {
                result.add(createInstance(clusterInfo));
            }
            Collections.sort(result, new Comparator<Instance>() {
                @Override
                public int compare(Instance i1, Instance i2) {
                    return comparator.compare(i1.getLabel(), i2.getLabel());
                }
            });
        } catch (Exception e) {
            hasError = true;
            log.error("Failed to get monitoring data", e);
        }
        // This is assigned even after a failure, so getInstances never returns null. If the loop
        // failed part-way, the list holds the instances built so far and is unsorted.
        this.instances = Collections.unmodifiableList(result);
    }

    @NotNull
    private Instance createInstance(ClusterInfo info) {
        List<Node> nodes = createNodes(info);
        // The label is the id alone when label and id match. Otherwise it is both, e.g. label
        // "Main" with id "c1" gives "Main (c1)".
        String label = info.getId();
        if (!info.getLabel().equals(info.getId())) {
            label = info.getLabel() + " (" + info.getId() + ")";
        }
        String url = addPath(info.getBaseUrl(), "cydevia");
        String loadBalancerManagerUrl = info.getLoadBalancerManagerUrl();
        boolean cluster;
        // An instance counts as a cluster when it has a load balancer manager URL, when its node
        // count is not exactly one (zero included), or when its only node has a worker URL. One
        // node without a worker URL and no manager URL gives false.
        if (loadBalancerManagerUrl == null) {
            if (nodes.size() == 1) {
                cluster = nodes.get(0).getWorkerUrl() != null;
            } else {
                cluster = true;
            }
        } else {
            cluster = true;
        }
        // The instance is active if any node is active; with zero nodes it stays false.
        boolean active = false;
        for (Node node : nodes) {
            if (node.isActive()) {
                active = true;
            }
        }
        return new Instance(label, url, loadBalancerManagerUrl, cluster, active, Collections.unmodifiableList(nodes));
    }

    /**
     * Looks up every node of the cluster, its worker URL property, and whether it appears among
     * the active nodes. On failure it returns the nodes gathered so far and sets hasError; the
     * exception is caught here, so init's catch never sees it.
     */
    protected List<Node> createNodes(ClusterInfo info) {
        List<Node> nodes = new ArrayList<>();
        try {
            Collection<ClusterNode> ids = service.getNodes(info.getId());
            Collection<ClusterNode> activeNodes = service.getActiveNodes(info.getId());
            for (ClusterNode id : ids) {
                String label = id.getNodeId();
                String workerUrl = service.getNodeProperty(id, NodeProperty.LOAD_BALANCER_WORKER_URL);
                // Nodes without a worker URL get no link; otherwise the link is the worker URL
                // plus "cydevia".
                String url = workerUrl != null ? addPath(workerUrl, "cydevia") : null;
                // Membership depends on ClusterNode equality between the two collections returned
                // by the service.
                boolean active = activeNodes.contains(id);
                nodes.add(new Node(label, workerUrl, url, active));
            }
            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node n1, Node n2) {
                    return comparator.compare(n1.getLabel(), n2.getLabel());
                }
            });
        } catch (Exception e) {
            hasError = true;
            log.error("Failed to get monitoring data", e);
        }
        return Collections.unmodifiableList(nodes);
    }

    public boolean hasError() {
        return hasError;
    }

    @NotNull
    public List<Instance> getInstances() {
        return this.instances;
    }

    /**
     * Adds the slash only when it is missing, so "a/" and "a" both give "a/cydevia".
     */
    private String addPath(@NotNull String url, @NotNull String path) {
        return url.endsWith("/") ? url + path : url + "/" + path;
    }

}
