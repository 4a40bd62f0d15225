/*
 * Answers coordinator queries about clusters and their nodes from the ZooKeeper tree reached
 * through a CuratorClient. Each property read or write opens a short-lived map store, either on
 * the properties location shared by all clusters or on one cluster's own properties location, and
 * closes it in a finally block. Cluster and node listings read child names directly through
 * Curator and return empty results when the path is absent. getClusters combines these listings
 * with each cluster's properties to build ClusterInfo objects sorted by label. Node listeners are
 * handed to a NodesWatcher built in the constructor, and the alerter exists only after init().
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.ClusterNodesListener;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.coordinator.CydeviaAlerter;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.info.internal.ClusterInfoImpl;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.subterra.base.location.ILocation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoordinatorInfoServiceImpl implements CoordinatorInfoService {

    @NotNull
    private final CuratorClient curatorClient;

    @NotNull
    private final ClusterConfigurationProvider configuration;

    @NotNull
    private final ClusterStoreFactory storeFactory;

    /**
     * Receives the listeners passed to addNodesListener; built in the constructor with a reference
     * to this service.
     */
    @NotNull
    private final NodesWatcher nodesWatcher;

    /**
     * May still be null when init() runs; it is handed to the alerter as it stands at that moment.
     */
    @Nullable
    private IAnnouncerService announcerService;

    /**
     * Assigned in init(); alerter() returns it, so init() must run first.
     */
    private CydeviaAlerter alerter;

    /**
     * Orders clusters by label with the default-locale Collator, so the order follows locale rules
     * rather than raw character codes.
     */
    @NotNull
    private static final Comparator<? super ClusterInfo> clusterComparator = new Comparator<ClusterInfo>() {

        @NotNull
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ClusterInfo c1, ClusterInfo c2) {
            return collator.compare(c1.getLabel(), c2.getLabel());
        }
    };

    public CoordinatorInfoServiceImpl(@NotNull CuratorClient curatorClient,
            @NotNull ClusterConfigurationProvider configuration) {
        this.curatorClient = curatorClient;
        this.configuration = configuration;
        this.storeFactory = curatorClient.getStoreFactory();
        this.nodesWatcher = new NodesWatcher(curatorClient, this);
    }

    public void setAnnouncerService(@NotNull IAnnouncerService announcerService) {
        this.announcerService = announcerService;
    }

    /**
     * Builds the alerter from the cluster configuration and the announcer set so far.
     * setAnnouncerService must be called before this for the announcer to reach the alerter.
     */
    public void init() {
        CydeviaAlerterImpl alerterImpl = new CydeviaAlerterImpl(configuration);
        alerterImpl.setAnnouncerService(announcerService);
        alerter = alerterImpl;
    }

    @Override
    @NotNull
    public CydeviaAlerter alerter() {
        return alerter;
    }

    /**
     * Opens a store over the properties location shared by all clusters; each caller closes it
     * after a single operation.
     */
    @NotNull
    private ClusterMapStore<String> createMultiInstancePropertiesStore() {
        return storeFactory.createMapStore(storeFactory.location().properties());
    }

    /**
     * Opens a store over one cluster's own properties location, which is separate from the shared
     * one.
     */
    @NotNull
    private ClusterMapStore<String> createInstancePropertiesStore(@NotNull String clusterId) {
        ILocation propertiesLocation = storeFactory.location().cluster(clusterId).properties();
        return storeFactory.createMapStore(propertiesLocation);
    }

    @Override
    @Nullable
    public String getMultiInstanceProperty(@NotNull String name) {
        ClusterMapStore<String> multiInstancePropertiesStore = createMultiInstancePropertiesStore();
        try {
            return multiInstancePropertiesStore.get(name);
        } finally {
            multiInstancePropertiesStore.close();
        }
    }

    /**
     * A null value is passed to the store unchanged; the interface contract treats it as removal.
     */
    @Override
    public void setMultiInstanceProperty(@NotNull String name, @Nullable String value) {
        ClusterMapStore<String> multiInstancePropertiesStore = createMultiInstancePropertiesStore();
        try {
            multiInstancePropertiesStore.put(name, value);
        } finally {
            multiInstancePropertiesStore.close();
        }
    }

    /**
     * Writes every entry through one putAll call on a fresh store, closed afterwards.
     */
    @Override
    public void setClusterProperties(@NotNull String clusterId, @NotNull Map<String, String> properties) {
        ClusterMapStore<String> instancePropertiesStore = createInstancePropertiesStore(clusterId);
        try {
            instancePropertiesStore.putAll(properties);
        } finally {
            instancePropertiesStore.close();
        }
    }

    @Override
    @Nullable
    public String getClusterProperty(@NotNull String clusterId, @NotNull String name) {
        ClusterMapStore<String> instancePropertiesStore = createInstancePropertiesStore(clusterId);
        try {
            return instancePropertiesStore.get(name);
        } finally {
            instancePropertiesStore.close();
        }
    }

    /**
     * The parameter plays the role of hideEmpty from the interface. For each cluster id, clusters
     * without active nodes are skipped when asked, then the cluster's properties are read; a
     * cluster without base.url is left out even if it has active nodes. Example: for ids a, b and
     * c, where b has no active nodes and c lacks base.url, true gives only a and false gives a and
     * b.
     */
    @Override
    @NotNull
    public List<ClusterInfo> getClusters(boolean activeOnly) {
        List<ClusterInfo> clustersInfo = new ArrayList<ClusterInfo>();

        for (String clusterId : getClusterIds()) {
            // Each check runs its own ZooKeeper listing through getActiveNodes.
            if (activeOnly && getActiveNodes(clusterId).isEmpty()) {
                // Skip clusters without active nodes
                continue;
            }

            ClusterMapStore<String> clusterPropertiesStore = createInstancePropertiesStore(clusterId);
            try {
                // base.url alone decides whether the cluster is listed; label, description, icon
                // and load balancer may each be null.
                String loginUrl = clusterPropertiesStore.get("base.url");
                if (loginUrl != null) {
                    String label = clusterPropertiesStore.get("com.cydevia.clusterLabel");
                    String description = clusterPropertiesStore.get("com.cydevia.clusterDescription");
                    String icon = clusterPropertiesStore.get("com.cydevia.logoURL");
                    String loadBalancerManagerUrl = clusterPropertiesStore.get("com.cydevia.loadBalancer");
                    clustersInfo.add(new ClusterInfoImpl(clusterId, loginUrl, icon, label, description,
                            loadBalancerManagerUrl));
                }
            } finally {
                clusterPropertiesStore.close();
            }
        }

        // Sorting happens after filtering, so skipped clusters never reach the comparator.
        Collections.sort(clustersInfo, clusterComparator);

        return clustersInfo;
    }

    /**
     * Reads the child names of the clusters root in one Curator call; if the root does not exist
     * yet, an empty unmodifiable set is returned. The set has no particular order.
     */
    @Override
    @NotNull
    public Set<String> getClusterIds() {
        return curatorClient.execute(new CuratorRunnableWEx<Set<String>>() {
            @Override
            public Set<String> runWEx() throws Exception {
                ILocation clustersPath = storeFactory.location().clusters();
                CuratorFramework curator = getCurator();

                Set<String> clusters = new HashSet<>();

                if (curator.checkExists().forPath(clustersPath.getLocationPath()) != null) {
                    // List all clusters
                    clusters.addAll(curator.getChildren().forPath(clustersPath.getLocationPath()));
                }

                return Collections.unmodifiableSet(clusters);
            }
        });
    }

    /**
     * Configured nodes are the children of the cluster's info location, running or not; an absent
     * location gives an empty collection.
     */
    @Override
    @NotNull
    public Collection<ClusterNode> getNodes(@NotNull String clusterId) {
        return curatorClient.execute(new CuratorRunnableWEx<Collection<ClusterNode>>() {
            @Override
            public Collection<ClusterNode> runWEx() throws Exception {
                Collection<ClusterNode> result = new ArrayList<>();
                ILocation infoPath = storeFactory.location().cluster(clusterId).info();

                CuratorFramework curator = getCurator();
                if (curator.checkExists().forPath(infoPath.getLocationPath()) != null) {
                    // List all configured nodes
                    List<String> nodeIds = curator.getChildren().forPath(infoPath.getLocationPath());
                    for (String nodeId : nodeIds) {
                        result.add(new ClusterNodeImpl(clusterId, nodeId));
                    }
                }

                return Collections.unmodifiableCollection(result);
            }
        });
    }

    /**
     * Active nodes are the children of the cluster's activity location, not the info location used
     * by getNodes. Unlike getNodes, this returns a modifiable list.
     */
    @Override
    @NotNull
    public Collection<ClusterNode> getActiveNodes(@NotNull String clusterId) {
        return curatorClient.execute(new CuratorRunnableWEx<Collection<ClusterNode>>() {
            @Override
            public Collection<ClusterNode> runWEx() throws Exception {
                Collection<ClusterNode> nodes = new ArrayList<>();
                ILocation activityPath = storeFactory.location().cluster(clusterId).activity();

                CuratorFramework curator = getCurator();
                if (curator.checkExists().forPath(activityPath.getLocationPath()) != null) {
                    // List all running nodes
                    List<String> nodeIds = curator.getChildren().forPath(activityPath.getLocationPath());

                    for (String nodeId : nodeIds) {
                        nodes.add(new ClusterNodeImpl(clusterId, nodeId));
                    }
                    return nodes;
                }

                return nodes;
            }
        });
    }

    /**
     * Reads one string from the node's info map and converts it with the property's fromString; a
     * missing value gives null without calling fromString. If the map is empty after the read, the
     * whole location and its children are removed, so a read for a deleted node also clears the
     * empty location it left.
     */
    @Override
    @Nullable
    public <T> T getNodeProperty(@NotNull ClusterNode node, @NotNull NodeProperty<T> property) {
        ILocation nodeInfoPath = storeFactory.location().cluster(node.getClusterId()).info(node.getNodeId());
        ClusterMapStore<String> nodeInfoStore = storeFactory.createMapStore(nodeInfoPath);
        try {
            String value = nodeInfoStore.get(property.getId());

            if (nodeInfoStore.isEmpty()) {
                // Node can be deleted, in that case we will have empty location here
                nodeInfoStore.removeWithChildren();
            }

            return value == null ? null : property.fromString(value);
        } finally {
            nodeInfoStore.close();
        }
    }

    /**
     * Only registers with the watcher; this class itself never calls the listeners.
     */
    @Override
    public void addNodesListener(@NotNull ClusterNodesListener listener) {
        nodesWatcher.addNodesListener(listener);
    }

}
