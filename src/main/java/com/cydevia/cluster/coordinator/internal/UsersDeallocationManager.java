/*
 * Frees the user slots held by a node once it has stayed inactive for the configured logout
 * release timeout. init registers the manager as a nodes listener. nodeRemoved schedules a delayed
 * deallocation on the client's scheduler, and nodeAdded cancels a pending one if the node returns
 * in time. The pending tasks map is shared between listener callbacks and the scheduler thread.
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.ClusterNodesListener;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.platform.internal.UsersPool;
import com.cydevia.platform.internal.UsersPoolDataStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UsersDeallocationManager implements ClusterNodesListener {

    @NotNull
    private static final Logger log = Logger.getLogger(UsersDeallocationManager.class);

    @NotNull
    private CuratorClient client;

    @NotNull
    private ClusterConfigurationProvider configuration;

    @NotNull
    private CoordinatorInfoService infoService;

    @NotNull
    private UsersPoolDataStore usersPoolDataStore;

    /**
     * Holds at most one pending deallocation per node, keyed by ClusterNode equality.
     */
    @NotNull
    private final Map<ClusterNode, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    public UsersDeallocationManager(@NotNull ClusterConfigurationProvider configuration,
            @NotNull CuratorClient client,
            @NotNull CoordinatorInfoService infoService,
            @NotNull UsersPoolDataStore usersPoolDataStore) {
        this.configuration = configuration;
        this.client = client;
        this.infoService = infoService;
        this.usersPoolDataStore = usersPoolDataStore;
    }

    public void init() {
        // init must be called after construction. The listener registration replays the active
        // nodes as nodeAdded calls, which find no pending tasks.
        infoService.addNodesListener(this);
    }

    @Override
    public void nodeAdded(@NotNull ClusterNode node) {
        ScheduledFuture<?> deallocateUsersTask = tasks.remove(node);
        if (deallocateUsersTask != null) {
            if (log.isDebugEnabled()) {
                log.debug("Deallocation cancelled: " + node);
            }
            // cancel(false) does not interrupt a deallocation that has already started.
            deallocateUsersTask.cancel(false);
        }
    }

    @Override
    public void nodeRemoved(@NotNull final ClusterNode node) {
        ScheduledFuture<?> task = tasks.get(node);
        // A node that is already pending keeps its original deadline. With a 60000 ms timeout,
        // removals at 0 s and 30 s still deallocate at 60 s.
        if (task == null) {
            Runnable deallocateUsers = new Runnable() {
                @Override
                public void run() {
                    if (log.isDebugEnabled()) {
                        log.debug("Deallocation started: " + node);
                    }
                    try {
                        // The task drops its own entry first, so a later removal of the same node
                        // schedules a new deallocation.
                        tasks.remove(node);
                        freeUserSlots(node);
                    } catch (Exception e) {
                        log.error("Deallocation failed: " + node, e);
                    }
                }
            };
            // The configured timeout is used as a delay in milliseconds.
            task = client.getScheduler().schedule(deallocateUsers,
                    configuration.getLogoutReleaseTimeout(), TimeUnit.MILLISECONDS);
            if (log.isDebugEnabled()) {
                log.debug("Deallocation scheduled: " + node);
            }
            tasks.put(node, task);
        }
    }

    /**
     * Releases all slots recorded for the node's cluster node id at once; this method is protected
     * so the release step can be overridden.
     */
    protected void freeUserSlots(@NotNull ClusterNode node) {
        UsersPool.freeUserSlotsImmediately(usersPoolDataStore, node.toClusterNodeId());
    }

}
