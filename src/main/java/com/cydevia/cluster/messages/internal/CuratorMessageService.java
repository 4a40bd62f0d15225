/*
 * Transport for the message service built on two cluster map stores: one under this cluster's
 * messages location for cluster-only messages and one under the shared messages location for
 * global ones. Publishing puts the message under a fresh random UUID key, and one listener on each
 * store forwards every newly added entry to receiveMessage. Without a node id only the global
 * store exists.
 */
package com.cydevia.cluster.messages.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.LocationBuilder;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.subterra.base.internal.ClusterNodeId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CuratorMessageService extends AbstractClusterMessageService {

    private @Nullable ClusterNodeId thisNodeId;
    private final ClusterMapStore<ClusterMessage> messagesStore;
    @NotNull
    private final ClusterMapStore<ClusterMessage> globalMessagesStore;

    public CuratorMessageService(@NotNull ClusterService clusterService, @NotNull ClusterInfoService infoService) {
        // Derives this node's id from the cluster info service, and the location builder and store
        // factory from the cluster service.
        this(infoService.getThisNode().toClusterNodeId(), clusterService.location(), clusterService.store());
    }

    public CuratorMessageService(@Nullable ClusterNodeId thisNodeId, @NotNull LocationBuilder locationBuilder, @NotNull ClusterStoreFactory storeFactory) {
        this.thisNodeId = thisNodeId;

        // No node id means no cluster location, so the cluster store stays null; publishMessage is
        // reached only through the public method, which refuses a null id first.
        if (thisNodeId != null) {
            ILocation messagesPath = locationBuilder.cluster(thisNodeId.getClusterId()).messages();
            messagesStore = storeFactory.createMapStore(messagesPath);
            // Entries are removed automatically after a time so stored messages do not pile up;
            // receivers react only to the add event, not to the stored entries themselves.
            messagesStore.setAutoCleanupEntries(5L, 4L, TimeUnit.MINUTES);
        } else {
            messagesStore = null;
        }

        ILocation globalMessagesPath = locationBuilder.messages();
        globalMessagesStore = storeFactory.createMapStore(globalMessagesPath);
        globalMessagesStore.setAutoCleanupEntries(5L, 4L, TimeUnit.MINUTES);
        addMessageListener();
    }

    @Override
    protected @Nullable ClusterNodeId getThisNodeId() {
        return thisNodeId;
    }

    private void addMessageListener() {
        ClusterStoreListener<ClusterMessage> listener = new ClusterStoreListener<ClusterMessage>() {
            @Override
            public void dataChanged(@NotNull ClusterStoreEvent<ClusterMessage> event) {
                // Only the add event delivers a message; any other event type is ignored.
                if (event.getType() == ClusterStoreEvent.Type.CHILD_ADDED) {
                    ClusterMessage message = event.getData();
                    if (message != null) {
                        CuratorMessageService.this.receiveMessage(message);
                    }
                }
            }
        };
        if (messagesStore != null) {            
            messagesStore.getListenable().addListener(listener);
        }
        globalMessagesStore.getListenable().addListener(listener);
    }
    
    @Override
    protected void publishMessage(@NotNull ClusterMessage<Serializable> message) {
        // A random key makes each publish a new entry, so repeated identical messages still raise
        // separate add events.
        messagesStore.put(UUID.randomUUID().toString(), message);
    }
    
    @Override
    protected void publishGlobalMessage(@NotNull ClusterMessage<Serializable> message) {
        globalMessagesStore.put(UUID.randomUUID().toString(), message);
    }

}
