/*
 * Keeps load balancer workers in step with cluster membership. On init it warns about clusters
 * that lack a balancer property, registers itself as a node listener, and then disables every
 * enabled worker whose URL belongs to no active node. The add and remove callbacks enable or
 * disable the node's worker through a client that is built anew on each call from the cluster
 * property and the configured credentials. An unplanned removal also schedules a delayed
 * deactivation alert. The pending future is held in a concurrent map, so a node that returns
 * before the timeout cancels its alert.
 */
package com.cydevia.cluster.loadbalancer.internal;

import com.cydevia.cluster.coordinator.ClusterNodesListener;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.loadbalancer.LoadBalancerClient;
import com.cydevia.core.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides functionality for managing load balancer client.
 */
public class LoadBalancerManager implements ClusterNodesListener {

	
	@NotNull
	private static final Logger log = Logger.getLogger(LoadBalancerManager.class);
	
	@NotNull
	private final ClusterConfigurationProvider configuration;
	
	@NotNull
	private final CuratorClient client;
	
	@NotNull
	private final CoordinatorInfoService infoService;
	
	/**
	 * Pending deactivation alerts keyed by node. Entries are removed when the node comes back, or
	 * when the alert fires. The map is concurrent, as both listener callbacks and the scheduler
	 * thread touch it.
	 */
	@NotNull
	private final Map<ClusterNode, ScheduledFuture<?>> tasks = new ConcurrentHashMap<ClusterNode, ScheduledFuture<?>>();
	
	
	public LoadBalancerManager(@NotNull ClusterConfigurationProvider configuration, 
			@NotNull CuratorClient client, @NotNull CoordinatorInfoService infoService) {
		this.configuration = configuration;
		this.client = client;
		this.infoService = infoService;
	}
	
	/**
	 * The listener is registered before the sweep, so membership changes during or after the sweep
	 * still reach nodeAdded and nodeRemoved.
	 */
	public void init() {
		checkLoadBalancerUrl();
		infoService.addNodesListener(this);
		disableWorkersWithoutActiveNodes();
	}


	/**
	 * Only logs a warning. Such clusters are skipped later because getClient returns null for
	 * them.
	 */
	private void checkLoadBalancerUrl() {
		for (String clusterId : infoService.getClusterIds()) {
			String balancerProperty = infoService.getClusterProperty(clusterId, "com.cydevia.loadBalancer");
			if (balancerProperty == null) {
				log.warn(String.format("Load balancer url is not configured for cluster '%s' (common cluster property '%s'). Load balancing management will be disabled.", clusterId, "com.cydevia.loadBalancer"));
			}
		}
	}


	/**
	 * Gathers the worker URLs of the active nodes, then disables each enabled balancer worker
	 * whose URL is not in that list. Example: node A has URL u1 and node B has none, while the
	 * balancer lists u1 and u2 as enabled and u3 as disabled; only u2 is disabled.
	 */
	public void disableWorkersWithoutActiveNodes() {
		log.info("Disable workers without active nodes...");
		for (String clusterId : infoService.getClusterIds()) {
			Collection<ClusterNode> activeNodes = infoService.getActiveNodes(clusterId);
			Collection<String> activeWorkerUrls = new ArrayList<String>();
			for (ClusterNode activeNode : activeNodes) {
				String workerUrl = infoService.getNodeProperty(activeNode, NodeProperty.LOAD_BALANCER_WORKER_URL);
				if (workerUrl != null) {
					activeWorkerUrls.add(workerUrl);
				}
			}
			// The outer catch keeps one cluster's failure from stopping the other clusters. The
			// inner catch lets the remaining workers still be processed after one disable fails.
			try {
				LoadBalancerClient client = getClient(clusterId);
				if (client != null) {
					for (LoadBalancerClient.Worker worker : client.getWorkers().values()) {
						String workerUrl = worker.getWorkerUrl();
						if (!worker.isDisabled() && !activeWorkerUrls.contains(workerUrl)) {
							try {
								client.disableWorker(workerUrl);
								log.warn("Worker disabled: cluster=" + clusterId + ", worker=" + workerUrl);
							} catch (Exception e) {
								log.error("Failed to disable worker: cluster=" + clusterId + ", worker=" + workerUrl, e);
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to disable workers without active nodes for cluster: " + clusterId, e);
			}
		}
		log.info("Disable workers without active nodes... DONE");
	}
	
	
	/* (non-Javadoc)
	 * @see com.cydevia.cluster.coordinator.ClusterNodesListener#nodeAdded(com.cydevia.cluster.info.ClusterNode)
	 */
	@Override
	public void nodeAdded(@NotNull final ClusterNode node) {
		log.info("Activation detected for node " + node.getFullId());
		// cancel(false) does not interrupt an alert that is already running. The entry is removed
		// either way, and the worker is re-enabled below.
		ScheduledFuture<?> task = tasks.get(node);
		if (task != null) {
			task.cancel(false);
			tasks.remove(node);
		}
		handleNodeChange(node, true);
	}
	
	
	/* (non-Javadoc)
	 * @see com.cydevia.cluster.coordinator.ClusterNodesListener#nodeRemoved(com.cydevia.cluster.info.ClusterNode)
	 */
	@Override
	public void nodeRemoved(@NotNull final ClusterNode node) {
		// A null property counts as unplanned, so an alert is scheduled.
		Boolean plannedShutdown = infoService.getNodeProperty(node, NodeProperty.PLANNED_SHUTDOWN);
		if (plannedShutdown != null && plannedShutdown) {
			log.info("Deactivation detected for node " + node.getFullId() + " - planned shutdown");
		} else {
			ScheduledFuture<?> task = tasks.get(node);
			// an already scheduled alert task is kept
			if (task == null) {
				// The alert removes its own map entry once it fires, so a later removal of the
				// same node can schedule a fresh alert.
				Runnable alertTask = new Runnable() {
					@Override
					public void run() {
						log.error("Deactivation detected for node " + node.getFullId());
						infoService.alerter().alertNodeDeactivated(node);
						tasks.remove(node);
					}
				};
				// The alert fires after LOST_RECONNECT_TIMEOUT milliseconds unless nodeAdded
				// cancels it first.
				task = client.getScheduler().schedule(alertTask, ClusterServiceImpl.LOST_RECONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
				tasks.put(node, task);
			}
		}
		// The worker is disabled at once, for planned and unplanned removals alike; the alert only
		// adds a delayed notification.
		handleNodeChange(node, false);
	}


	private void handleNodeChange(@NotNull ClusterNode node, boolean added) {
		LoadBalancerClient balancerClient = getClient(node.getClusterId());
	    if (balancerClient == null) {
	    	if (log.isDebugEnabled()) {
				log.debug("Cannot handle node added/removed event for node " + node.getFullId() + " - load balancer is not configured (common cluster property " + "com.cydevia.loadBalancer" + ")");
	    	}
	    	return;
	    }
		handleNodeChange(balancerClient, node, added);
	}


	private void handleNodeChange(@NotNull LoadBalancerClient balancerClient, 
			                      @NotNull ClusterNode node, boolean added) {
		String workerUrl = infoService.getNodeProperty(node, NodeProperty.LOAD_BALANCER_WORKER_URL);
		// Both a missing URL and an empty URL skip the node with a warning, and no balancer call
		// is made.
		if (workerUrl == null || ObjectUtils.emptyString(workerUrl)) {
			log.warn("Cannot handle node added/removed event for node " + node.getFullId() + " because worker url for the node is not configured (node property " + "com.cydevia.loadBalancer.workerUrl" + ")");
			return;
		}
		if (added) {
			try {
				balancerClient.enableWorker(workerUrl);
				log.info("Node added to load balancing: " + node.getFullId());
			} catch (Exception e) {
				log.error("Failed to add node to load balancing: " + node.getFullId(), e);
			}
		} else {
			try {
				balancerClient.disableWorker(workerUrl);
				log.info("Node removed from load balancing: " + node.getFullId());
			} catch (Exception e) {
				log.error("Failed to remove node from load balancing: " + node.getFullId(), e);
			}
		}
	}
	
	
	/**
	 * A new client is created on every call and is not cached. It returns null when the cluster
	 * has no balancer property.
	 */
	@Nullable
	private LoadBalancerClient getClient(@NotNull String clusterId) {
	    String balancerProperty = infoService.getClusterProperty(clusterId, "com.cydevia.loadBalancer");
	    if (balancerProperty == null) {
	    	return null;
	    }
	    String user = configuration.getLoadBalancerUser(clusterId);
		String password = configuration.getLoadBalancerPassword(clusterId);
		return getClientForLoadBalancer(balancerProperty, user, password);
	}
	

	/**
	 * Protected so that a subclass can supply a different client implementation.
	 */
	@Nullable
	protected LoadBalancerClient getClientForLoadBalancer(@NotNull String balancerProperty,
									                    @Nullable String user, 
									                    @Nullable String password) {
		return new ApacheLoadBalancerClient(balancerProperty, user, password);
	}

}
