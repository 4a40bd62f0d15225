package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.jobs.ClusterJobService;
import com.cydevia.cluster.locks.ClusterLocksBuilder;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.cluster.store.ClusterStoreFactory;

import org.jetbrains.annotations.NotNull;

/**
 * This is main interface of any local or cluster environment
 * <p>
 * Glossary. Most of the methods in this interface return services. Some of them are general and always available (store,
 * location, ...). Some services are cluster specific and are available only when Cydevia is deployed to cluster
 * environment (info,...). Still service cannot be returned and exception can be thrown while executing of its inherited
 * method if needed nodes are not available. E.g. exception will be thrown if some method of cluster-only service is
 * called in local environment.
 */
public interface ClusterService {

    /**
     * @return true if Cydevia is deployed to cluster environment
     */
    boolean isCluster();

    /**
     * @return true if Cydevia is deployed to multiple instances environment, for example cluster or multitenant environment.
     */
    boolean isMultiInstance();

    /**
     * Returns location of any entity available in the cluster
     *
     * @return location builder
     */
    @NotNull
    LocationBuilder location();

    /**
     * Provides access to store.
     *
     * @return object store
     */
    @NotNull
    ClusterStoreFactory store();

    /**
     * Provides access to locks. <code>ClusterLocks.createLock(...)</code> method accepts locks locations that doesn't
     * exist. There is no need to create locations to store type
     * <code>ClusterStoreType.COORDINATORS_STORE</code> in advance. For other types locations must exist (developer will
     * see node not exist exception in logs if location doesn't exist).
     *
     * @return lock store
     */
    @NotNull
    ClusterLocksBuilder locks();

    /**
     * Provides main information and part of functionality available in cluster
     *
     * @return info service
     */
    @NotNull
    ClusterInfoService info();

    /**
     * Provides access to messaging functionality available in cluster
     *
     * @return message service
     */
    @NotNull
    ClusterMessageService messages();

    /**
     * Provides access to job functionality available in cluster
     *
     * @return job service
     */
    @NotNull
    ClusterJobService jobs();

    /**
     * Construct new RPC service. If this method will be called multiple times for the same accessor class - each RPC
     * will connect to the same set of instances.
     *
     * @param accessor accessor
     * @return RPC object
     */
    @NotNull
    RPC createRPC(@NotNull IAccessor<?> accessor);

}
