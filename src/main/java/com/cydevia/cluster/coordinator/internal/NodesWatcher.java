/*
 * Watches the cluster store for clusters and, per cluster, an activity map whose keys are node
 * ids, and forwards node appearance and disappearance to the registered ClusterNodesListeners. The
 * constructor registers a listener on the clusters store, seeds the clusters already known to the
 * info service, and then marks that listener initialized. Each watched cluster gets its own
 * activity store and listener; the keys already present are reported as added nodes. A listener
 * added later is wrapped, replayed the currently active nodes, and then marked initialized. The
 * listener list is guarded by its own monitor and copied before each dispatch.
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.ClusterNodesListener;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NodesWatcher {

    /**
     * Store-driven calls enter through handleEvent of the initializable base class. The replay in
     * addNodesListener calls processEvent directly, which forwards straight to the wrapped
     * listener.
     */
    private static class ClusterNodesListenerWrapper extends InitializableListener<NodeEvent> implements
            ClusterNodesListener {

        @NotNull
        private final ClusterNodesListener listener;

        public ClusterNodesListenerWrapper(@NotNull ClusterNodesListener listener) {
            this.listener = listener;
        }

        @Override
        public void nodeAdded(@NotNull ClusterNode node) {
            this.handleEvent(new NodeEvent(node, true));
        }

        @Override
        public void nodeRemoved(@NotNull ClusterNode node) {
            this.handleEvent(new NodeEvent(node, false));
        }

        @Override
        public void processEvent(@NotNull NodeEvent event) {
            if (event.added) {
                listener.nodeAdded(event.node);
            } else {
                listener.nodeRemoved(event.node);
            }
        }
    }

    @NotNull
    private static final Logger log = Logger.getLogger(NodesWatcher.class);

    @NotNull
    private final ClusterStoreFactory storeFactory;

    @NotNull
    private final CoordinatorInfoService infoService;

    /**
     * Maps cluster id to its activity store. An entry marks the cluster as watched, which lets
     * clusterAdded ignore a repeated id.
     */
    @NotNull
    private final Map<String, ClusterMapStore> activityStoreMap = new HashMap<>();

    /**
     * Guarded by synchronizing on the list itself.
     */
    @NotNull
    private final List<ClusterNodesListener> nodeListeners = new ArrayList<>();

    public NodesWatcher(@NotNull CuratorClient client, @NotNull CoordinatorInfoService infoService) {
        storeFactory = client.getStoreFactory();
        this.infoService = infoService;
        ClusterMapStore<Serializable> clustersStore = storeFactory.createMapStore(storeFactory.location().clusters());
        ClusterStoreInitializableListener<Serializable> listener = new ClusterStoreInitializableListener<Serializable>() {
            @Override
            protected void processEvent(@NotNull ClusterStoreEvent<Serializable> event) {
                String clusterId = event.getNodeName();
                if (event.getType() == ClusterStoreEvent.Type.CHILD_ADDED) {
                    NodesWatcher.this.clusterAdded(clusterId);
                }
                if (event.getType() == ClusterStoreEvent.Type.CHILD_REMOVED) {
                    NodesWatcher.this.clusterRemoved(clusterId);
                }
            }
        };
        // The listener is registered before the seed loop, so a cluster added meanwhile is still
        // reported. Because clusterAdded skips ids already in the map, a cluster seen by both
        // paths is set up once.
        clustersStore.getListenable().addListener(listener);
        for (String clusterId : infoService.getClusterIds()) {
            clusterAdded(clusterId);
        }
        listener.initialized();
    }

    public void addNodesListener(@NotNull ClusterNodesListener listener) {
        ClusterNodesListenerWrapper initializableListener = new ClusterNodesListenerWrapper(listener);
        synchronized (nodeListeners) {
            // The wrapper joins the list before the replay, so store events arriving during the
            // replay also reach it through handleEvent.
            nodeListeners.add(initializableListener);
        }
        // Replays the current active nodes as added events. A failure on one node is logged and
        // the replay continues with the next.
        for (String clusterId : infoService.getClusterIds()) {
            for (ClusterNode node : infoService.getActiveNodes(clusterId)) {
                try {
                    initializableListener.processEvent(new NodeEvent(node, true));
                } catch (Exception e) {
                    log.error("Node watcher listener failed to process add event for node " + node.getFullId(), e);
                }
            }
        }
        initializableListener.initialized();
    }

    protected void clusterAdded(@NotNull final String clusterId) {
        // Does nothing for a cluster that is already watched.
        ClusterMapStore mapStore = activityStoreMap.get(clusterId);
        if (mapStore == null) {
            ClusterMapStore<Serializable> activityStore = storeFactory.createMapStore(storeFactory.location().cluster(
                    clusterId).activity());
            activityStoreMap.put(clusterId, activityStore);
            ClusterStoreInitializableListener<Serializable> clusterListener = new ClusterStoreInitializableListener<Serializable>() {
                @Override
                protected void processEvent(@NotNull ClusterStoreEvent<Serializable> event) {
                    String nodeId = event.getNodeName();
                    if (event.getType() == ClusterStoreEvent.Type.CHILD_ADDED) {
                        NodesWatcher.this.nodeAdded(new ClusterNodeImpl(clusterId, nodeId));
                    }
                    if (event.getType() == ClusterStoreEvent.Type.CHILD_REMOVED) {
                        NodesWatcher.this.nodeRemoved(new ClusterNodeImpl(clusterId, nodeId));
                    }
                }
            };
            activityStore.getListenable().addListener(clusterListener);

            // Nodes already present in the activity map are reported after the listener is
            // attached, so none appearing in between is missed.
            for (String nodeId : activityStore.keySet()) {
                nodeAdded(new ClusterNodeImpl(clusterId, nodeId));
            }

            clusterListener.initialized();
        }
    }

    protected void nodeAdded(@NotNull ClusterNode node) {
        List<ClusterNodesListener> listeners;
        synchronized (nodeListeners) {
            // The copy lets listeners be called without holding the lock and keeps a concurrent
            // addNodesListener from disturbing the iteration. A failing listener is logged and the
            // others are still notified.
            listeners = new ArrayList<>(nodeListeners);
        }
        for (ClusterNodesListener listener : listeners) {
            try {
                listener.nodeAdded(node);
            } catch (Exception e) {
                log.error("Node watcher listener failed to process add event for node " + node.getFullId(), e);
            }
        }
    }

    protected void nodeRemoved(@NotNull ClusterNode node) {
        List<ClusterNodesListener> listeners;
        synchronized (nodeListeners) {
            // Dispatches removals the same way, using a snapshot of the listeners and per-listener
            // error logging.
            listeners = new ArrayList<>(nodeListeners);
        }
        for (ClusterNodesListener listener : listeners) {
            try {
                listener.nodeRemoved(node);
            } catch (Exception e) {
                log.error("Node watcher listener failed to process remove event for node " + node.getFullId(), e);
            }
        }
    }

    /**
     * Closes the cluster's activity store and drops it from the map, so a later add of the same id
     * creates a new store. No nodeRemoved is emitted for that cluster's nodes here.
     */
    protected void clusterRemoved(@NotNull String clusterId) {
        ClusterMapStore mapStore = activityStoreMap.get(clusterId);
        if (mapStore != null) {
            mapStore.close();
            ClusterMapStore store = activityStoreMap.remove(clusterId);
            if (store != null) {
                store.close();
            }
        }
    }

    /**
     * Pairs a node with whether it was added (true) or removed (false).
     */
    private static class NodeEvent {

        @NotNull
        private final ClusterNode node;

        private final boolean added;

        private NodeEvent(@NotNull ClusterNode node, boolean added) {
            this.node = node;
            this.added = added;
        }
    }

}
