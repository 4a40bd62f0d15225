/*
 * Tracks this process's membership in a cluster. It publishes cluster and node properties to a
 * shared store, registers the node in an activity map whose entries mark running nodes, and
 * enforces the licensed limit on running nodes across all clusters. The constructor builds the
 * cluster and node identity from configuration and attaches a listener to the activity map. That
 * listener keeps the in-memory activeNodes set current, wakes waiters, and re-registers this node
 * if its entry disappears. startNode must run before anything initializes the node, because it
 * supplies the license manager that initializeNode reads.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.coordinator.internal.CoordinatorInfoServiceImpl;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.internal.ILicenseSecurityManager;
import com.cydevia.platform.internal.IProductActivator;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterInfoServiceImpl implements ClusterInfoService {

    @NotNull
    private static final Logger log = Logger.getLogger("ClusterInfoService");

    @NotNull
    private final ClusterService service;

    @NotNull
    private final IShutdownService shutdownService;

    @NotNull
    private final ClusterInfo cluster;

    @NotNull
    private final ClusterNode thisNode;

    @NotNull
    private final ClusterMapStore<String> activityStore;

    @NotNull
    private final ClusterConfigurationProvider configuration;

    @NotNull
    private final CoordinatorInfoService coordinatorInfoService;

    /**
     * Set by deactivate before the activity entry is removed, so the removal event that follows
     * does not re-register this node.
     */
    @NotNull
    private final AtomicBoolean deactivated = new AtomicBoolean();

    /**
     * Becomes true only after this node's first successful registration; reconnectNode does
     * nothing until then.
     */
    @NotNull
    private final AtomicBoolean nodeInitialized = new AtomicBoolean();

    /**
     * Local view of the activity map, changed only by ActiveNodeListener. Its own monitor guards
     * every access and is also what waitUntilNodeStartup waits on.
     */
    @NotNull
    private final Set<ClusterNode> activeNodes = new HashSet<ClusterNode>();

    /**
     * Assigned in startNode and dereferenced by initializeNode, so it is null until startNode has
     * run.
     */
    private ILicenseSecurityManager securityManager;

    /**
     * Field order matters here. configuration must be set before the two create methods read it,
     * and thisNode must exist before its cluster id selects the activity location. The listener is
     * attached to the activity map before the coordinator info service is created and initialized.
     */
    public ClusterInfoServiceImpl(@NotNull
    ClusterService service, @NotNull
    IShutdownService shutdownService, @NotNull
    ClusterConfigurationProvider configuration, @NotNull
    CuratorClient client) {
        this.service = service;
        this.shutdownService = shutdownService;
        this.configuration = configuration;
        this.cluster = createClusterInfo();
        this.thisNode = createClusterNode();
        ILocation activityPath = service.location().cluster(thisNode.getClusterId()).activity();
        activityStore = service.store().createEphemeralMapStore(activityPath, true);
        activityStore.getListenable().addListener(new ActiveNodeListener());
        CoordinatorInfoServiceImpl coordinatorInfoServiceImpl = new CoordinatorInfoServiceImpl(client, configuration);
        coordinatorInfoServiceImpl.init();
        coordinatorInfoService = coordinatorInfoServiceImpl;
    }

    /**
     * Only the cluster id and base URL go through ObjectUtils.notNull. Icon, label, description
     * and load balancer URL are passed on as read and may be null.
     */
    @NotNull
    private ClusterInfo createClusterInfo() {
        String clusterId = ObjectUtils.notNull(configuration.getClusterId());
        String baseUrl = ObjectUtils.notNull(configuration.getClusterBaseUrl());
        String icon = configuration.getClusterIcon();
        String clusterLabel = configuration.getClusterLabel();
        String clusterDescription = configuration.getClusterDescription();
        String loadBalancerManagerUrl = configuration.getLoadBalancer();
        return new ClusterInfoImpl(clusterId, baseUrl, icon, clusterLabel, clusterDescription, loadBalancerManagerUrl);
    }

    @NotNull
    private ClusterNode createClusterNode() {
        String clusterId = ObjectUtils.notNull(configuration.getClusterId());
        String nodeId = ObjectUtils.notNull(configuration.getNodeId());
        return new ClusterNodeImpl(clusterId, nodeId);
    }

    @NotNull
    public ClusterConfigurationProvider getConfiguration() {
        return configuration;
    }

    /**
     * Test whether product is properly licensed and if so add the node to the
     * list of active nodes
     * 
     * @param member
     * @param securityManager
     * @throws StartupException
     */
    public void startNode(@NotNull
    final ClusterNodeDefinition member, @NotNull
    ILicenseSecurityManager securityManager) throws StartupException {
        // Stored first because initializeNode reads the activator from it. The activation listener
        // is registered before the cluster check, so it stays attached even when startup is
        // refused below.
        this.securityManager = securityManager;
        securityManager.getActivator().addListener(new IProductActivator.IActivationListener() {
            @Override
            public void activated(@NotNull
            ProductLicense license) {
                handleLicenseActivated(license);
            }
        });
        ClusterNode node = member.getNode();
        // A node whose cluster id differs from the configured one is refused before anything is
        // written to the store.
        if (!thisNode.getClusterId().equals(node.getClusterId())) {
            String message = String.format("Node is from different cluster, home cluster: %s, but was: %s", thisNode.getClusterId(), node.getClusterId());
            throw new StartupException("Start Failed: Node initialization failed (" + message + ")");
        }
        try {
            log.info(String.format("Initializing zookeeper node: %s", node));
            // Cluster and node info are uploaded before the node registers as active, so other
            // nodes that see it can read its properties. They run under the startup lock, released
            // again before initializeNode takes its own.
            Lock startupLock = service.locks().newExclusiveLock(service.location().startupLock());
            startupLock.lock();
            try {
                uploadClusterInfo();
                uploadNodeInfo(member);
            } finally {
                startupLock.unlock();
            }
            // A non-null reason means the license refuses this node; it is logged as a license
            // error and turned into a StartupException.
            String cannotInitializeReason = initializeNode(node);
            if (cannotInitializeReason != null) {
                LicenseSecurityManager.logLicenseError(cannotInitializeReason);
                throw new StartupException("Start Failed: " + cannotInitializeReason);
            }
            log.info(String.format("Node %s was successfully initialized.", node));
        } catch (StartupException e) {
            throw e;
        } catch (RuntimeException e) {
            log.error("Node initialization failed", e);
            throw new StartupException("Start Failed: Node initialization failed (" + e.getLocalizedMessage() + ")");
        }
    }

    /**
     * Called when a license is activated after startNode has registered the listener. It re-checks
     * the running-node limit for this node under the startup lock and shuts the process down if
     * the new license does not allow it.
     */
    private void handleLicenseActivated(@NotNull
    ProductLicense license) {
        // prevent two nodes starting together
        Lock startupLock = service.locks().newExclusiveLock(service.location().startupLock());
        startupLock.lock();
        try {
            String cannotStartReason = canStartNode(getThisNode(), license);
            if (cannotStartReason != null) {
                LicenseSecurityManager.logLicenseError(cannotStartReason);
                shutdownService.shutdown(cannotStartReason);
            }
        } finally {
            startupLock.unlock();
        }
    }

    /**
     * Returns null when the node may run, otherwise the refusal message, and a negative limit
     * skips the check. The node itself is removed from the count so re-checking an already
     * registered node does not count it twice. With a limit of 2 and active nodes {A, B, this},
     * two others remain, 2 >= 2, and the node is refused. A limit of 0 refuses every node.
     */
    @Nullable
    private String canStartNode(ClusterNode node, @NotNull
    ProductLicense license) {
        int runningNodesLimit = license.getRunningNodesLimit();
        if (runningNodesLimit >= 0) {
            Set<ClusterNode> activeNodes = getActiveNodesFromAllClusters();
            activeNodes.remove(node);
            if (activeNodes.size() >= runningNodesLimit) {
                return "License does not allow more than " + runningNodesLimit + " running instance(s)";
            }
        }
        return null;
    }

    /**
     * Union of the active nodes the coordinator reports for every cluster id. Because the result
     * is a set, a node reported twice counts once.
     */
    private Set<ClusterNode> getActiveNodesFromAllClusters() {
        Set<ClusterNode> activeNodes = new HashSet<ClusterNode>();
        for (String clusterId : coordinatorInfoService.getClusterIds()) {
            activeNodes.addAll(coordinatorInfoService.getActiveNodes(clusterId));
        }
        return activeNodes;
    }

    /**
     * Blocks with no timeout until the node is in activeNodes. The loop re-checks after every
     * notifyAll from the listener, so a wakeup for some other node just waits again. An
     * interruption is rethrown as RuntimeException.
     */
    public void waitUntilNodeStartup(@NotNull
    ClusterNode node) {
        synchronized (activeNodes) {
            while (!activeNodes.contains(node)) {
                try {
                    activeNodes.wait();
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }
    }

    @Override
    @NotNull
    public ClusterInfo getCluster() {
        return cluster;
    }

    @Override
    @NotNull
    public ClusterNode getThisNode() {
        return thisNode;
    }

    @Override
    @Nullable
    public ClusterNode getNode(@NotNull
    String nodeId) {
        // Only node ids with an entry in this cluster's activity map are found, and the returned
        // node is a new instance carrying this cluster's id.
        return activityStore.containsKey(nodeId) ? createClusterNode(nodeId) : null;
    }

    @NotNull
    private ClusterNode createClusterNode(String nodeId) {
        return new ClusterNodeImpl(thisNode.getClusterId(), nodeId);
    }

    /**
     * Returns null after registering the node, or the reason it may not start. With no activated
     * license the limit check is skipped and the node is registered anyway.
     */
    private String initializeNode(@NotNull
    ClusterNode node) {
        // prevent two nodes starting together
        Lock startupLock = service.locks().newExclusiveLock(service.location().startupLock());
        startupLock.lock();
        try {

            ProductLicense license = securityManager.getActivator().getActivatedLicense();
            if (license != null) {
                String cannotStartReason = canStartNode(node, license);
                if (cannotStartReason != null) {
                    return cannotStartReason;
                }
            }

            // The entry key is the node id, which the listener reads back as the last path
            // component of the event.
            activityStore.put(node.getNodeId(), node.getNodeId());
            // Set only after a successful put, so a refused first registration never enables
            // reconnectNode.
            nodeInitialized.set(true);
        } finally {
            startupLock.unlock();
        }
        return null;
    }

    @Override
    public void deactivate() {
        // The flag is set before the removal so that the CHILD_REMOVED event for this node finds
        // it deactivated and does not re-register it.
        deactivated.set(true);
        activityStore.remove(thisNode.getNodeId());
    }

    /**
     * Runs when this node's activity entry disappears. It re-registers only if the node was
     * registered before and deactivate has not been called, and it shuts the process down if the
     * license now refuses the node.
     */
    private void reconnectNode(@NotNull
    ClusterNode node) {
        if (nodeInitialized.get() && !deactivated.get()) {
            log.info("Re-initializing this node");
            String cannotInitialize = initializeNode(node);
            if (cannotInitialize != null) {
                LicenseSecurityManager.logLicenseError(cannotInitialize);
                shutdownService.shutdown(cannotInitialize);
            }
        }
    }

    /**
     * Publishes cluster-level properties under the cluster id through the coordinator info
     * service. Optional values that are null go into the map as null.
     */
    private void uploadClusterInfo() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("com.cydevia.clusterLabel", getCluster().getLabel());
        properties.put("com.cydevia.clusterDescription", getCluster().getDescription());
        properties.put("com.cydevia.logoURL", getCluster().getIcon());
        properties.put("base.url", getCluster().getBaseUrl());
        properties.put("com.cydevia.loadBalancer", configuration.getLoadBalancer());
        coordinatorInfoService.setClusterProperties(getCluster().getId(), properties);
    }

    /**
     * Clears the node's info location with its children before writing, so properties left from an
     * earlier run of the same node id do not survive. Each property is stored under its property
     * id, and the store is closed even if a write fails.
     */
    private void uploadNodeInfo(@NotNull
    ClusterNodeDefinition member) {
        ClusterNode node = member.getNode();
        ILocation nodeInfoPath = service.store().location().cluster(node.getClusterId()).info(node.getNodeId());
        ClusterMapStore<String> nodeInfoStore = service.store().createMapStore(nodeInfoPath);
        nodeInfoStore.removeWithChildren();
        try {
            Map<NodeProperty<?>, String> properties = member.getProperties();
            for (Map.Entry<NodeProperty<?>, String> entry : properties.entrySet()) {
                nodeInfoStore.put(entry.getKey().getId(), entry.getValue());
            }
        } finally {
            nodeInfoStore.close();
        }
    }

    /**
     * A missing value returns null without calling fromString. If the node's info map is empty at
     * read time, its location is removed with its children before returning.
     */
    @Override
    @Nullable
    public <T> T getNodeProperty(@NotNull
    ClusterNode node, @NotNull
    NodeProperty<T> property) {
        ILocation nodeInfoPath = service.store().location().nodeInfo(node);
        ClusterMapStore<String> nodeInfoStore = service.store().createMapStore(nodeInfoPath);
        try {
            String value = nodeInfoStore.get(property.getId());
            if (nodeInfoStore.isEmpty()) {
                nodeInfoStore.removeWithChildren();
            }
            return value == null ? null : property.fromString(value);
        } finally {
            nodeInfoStore.close();
        }
    }

    /**
     * A null value is stored as a null string under the property id rather than removing the
     * entry.
     */
    @Override
    public <T> void setNodeProperty(@NotNull
    ClusterNode node, @NotNull
    NodeProperty<T> property, @Nullable
    T value) {
        ILocation nodeInfoPath = service.store().location().nodeInfo(node);
        ClusterMapStore<String> nodeInfoStore = service.store().createMapStore(nodeInfoPath);
        try {
            String serializedValue = value == null ? null : property.toString(value);
            nodeInfoStore.put(property.getId(), serializedValue);
        } finally {
            nodeInfoStore.close();
        }
    }

    @Override
    @NotNull
    public List<ClusterNode> getActiveNodes() {
        return getActiveNodesImpl(true);
    }

    @Override
    @NotNull
    public List<ClusterNode> getActiveNodesExceptThisOne() {
        return getActiveNodesImpl(false);
    }

    /**
     * Copies the set under its monitor and removes this node from the copy outside it. Callers get
     * an unmodifiable snapshot that later changes do not affect.
     */
    @NotNull
    private List<ClusterNode> getActiveNodesImpl(boolean includeThisOne) {
        List<ClusterNode> result;
        synchronized (activeNodes) {
            result = new ArrayList<ClusterNode>(activeNodes);
        }
        if (!includeThisOne) {
            result.remove(thisNode);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Keeps activeNodes in step with the activity map, rebuilding each node from the last path
     * component with this cluster's id. An added node is inserted and waiters are notified. The
     * removal of another node drops it, while the removal of this node leaves it in the set and
     * tries to re-register it instead. Other event types are ignored.
     */
    private class ActiveNodeListener implements ClusterStoreListener<String> {
        @Override
        public void dataChanged(@NotNull
        ClusterStoreEvent<String> event) {
            ClusterStoreEvent.Type type = event.getType();
            log.info(String.format("Active node change: %s, type: %s", event.getPath(), type));
            ClusterNode node = createClusterNode(event.getPath().getLastComponent());
            switch (type) {
            case CHILD_ADDED:
                synchronized (activeNodes) {
                    activeNodes.add(node);
                    // notifyAll runs while the monitor is held, as Object.notifyAll requires, and
                    // wakes any waitUntilNodeStartup callers.
                    activeNodes.notifyAll();
                    log.info(String.format("Active nodes after change: %s", activeNodes));
                }
                break;
            case CHILD_REMOVED:
                if (!node.equals(thisNode)) {
                    synchronized (activeNodes) {
                        activeNodes.remove(node);
                        activeNodes.notifyAll();
                        log.info(String.format("Active nodes after change: %s", activeNodes));
                    }
                } else {
                    reconnectNode(thisNode);
                }
                break;
            default:
            }
        }
    }

    @Override
    @Nullable
    public String getMultiInstanceProperty(String name) {
        return coordinatorInfoService.getMultiInstanceProperty(name);
    }

    @Override
    @NotNull
    public CoordinatorInfoService coordinatorInfo() {
        return coordinatorInfoService;
    }

}
