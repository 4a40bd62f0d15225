/*
 * Builds a fixed tree of locations. At the root sit properties, clusters, the startup lock,
 * messages and licensing; per-cluster locations are made by appending a cluster id to `clusters()`
 * and then fixed child names. Every call builds new Location objects from constant strings, so
 * calls share no state, and `cluster()`, `nodeInfo()` and all ClusterLocationBuilderImpl methods
 * derive from `clusters()`.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.LocationBuilder;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import org.jetbrains.annotations.NotNull;

public class LocationBuilderImpl implements LocationBuilder {
	/**
	 * Returns a new licensing builder on each call; all of its locations are children of
	 * /licensing.
	 */
	@NotNull
	@Override
	public LicensingLocationBuilder licensing() {
		return new LicensingLocationBuilderImpl();
	}

	/**
	 * Global properties, which are distinct from the per-cluster `properties()` that sits under
	 * each cluster's own location.
	 */
	@NotNull
	@Override
	public ILocation properties() {
		return Location.getLocation("/properties");
	}

	@NotNull
	@Override
	public ILocation clusters() {
		return Location.getLocation("/clusters");
	}

	@NotNull
	@Override
	public ILocation startupLock() {
		return Location.getLocation("/startup");
	}

	/**
	 * Root message location; each cluster also has its own `messages` child.
	 */
	@NotNull
	@Override
	public ILocation messages() {
		return Location.getLocation("/messages");
	}

	/**
	 * For example, a node with cluster id c1 and node id n2 yields `clusters()` with the segments
	 * c1, info and n2 appended in that order.
	 */
	@NotNull
	@Override
	public ILocation nodeInfo(@NotNull ClusterNode node) {
		return cluster(node.getClusterId()).info(node.getNodeId());
	}

	/**
	 * The cluster id is appended as a single child of `clusters()`, and the returned builder roots
	 * all its locations there.
	 */
	@NotNull
	@Override
	public ClusterLocationBuilder cluster(@NotNull String clusterId) {
		return new ClusterLocationBuilderImpl(clusters().append(clusterId));
	}

	private static class LicensingLocationBuilderImpl implements LicensingLocationBuilder {
		/**
		 * Created once per builder instance; each method appends exactly one child name to it.
		 */
		private final ILocation licensingLocation = Location.getLocation("/licensing");

		@NotNull
		@Override
		public ILocation license() {
			return licensingLocation.append("license");
		}

		@NotNull
		@Override
		public ILocation users() {
			return licensingLocation.append("users");
		}

		/**
		 * Lock locations here are siblings of the data they guard, named with a -lock suffix,
		 * rather than children of it.
		 */
		@NotNull
		@Override
		public ILocation usersLock() {
			return licensingLocation.append("users-lock");
		}

		@NotNull
		@Override
		public ILocation usersPool() {
			return licensingLocation.append("usersPool");
		}

		@NotNull
		@Override
		public ILocation usersPoolLock() {
			return licensingLocation.append("usersPool-lock");
		}

		@NotNull
		@Override
		public ILocation hardwareKey() {
			return licensingLocation.append("hardwareKey");
		}
	}

	/**
	 * Holds one cluster's root location. `toLocation()` returns it unchanged, and every other
	 * method appends one or two child names to it.
	 */
	private class ClusterLocationBuilderImpl implements ClusterLocationBuilder {
		@NotNull
		private final ILocation clusterLocation;

		public ClusterLocationBuilderImpl(@NotNull ILocation clusterLocation) {
			this.clusterLocation = clusterLocation;
		}

		@NotNull
		@Override
		public ILocation activity() {
			return clusterLocation.append("activity");
		}

		@NotNull
		@Override
		public ILocation properties() {
			return clusterLocation.append("properties");
		}

		@NotNull
		@Override
		public ILocation info() {
			return clusterLocation.append("info");
		}

		/**
		 * Built on `info()`, so node entries are children of the cluster's info location.
		 */
		@NotNull
		@Override
		public ILocation info(@NotNull String nodeId) {
			return info().append(nodeId);
		}

		@NotNull
		@Override
		public ILocation runningJobs() {
			return clusterLocation.append("runningJobs");
		}

		@NotNull
		@Override
		public ILocation messages() {
			return clusterLocation.append("messages");
		}

		/**
		 * The three builds locations share the `builds()` parent, with lock, activities and
		 * notifications as its children.
		 */
		@NotNull
		@Override
		public ILocation buildsLock() {
			return builds().append("lock");
		}

		@NotNull
		@Override
		public ILocation buildsActivities() {
			return builds().append("activities");
		}

		@NotNull
		@Override
		public ILocation buildsNotifications() {
			return builds().append("notifications");
		}

		@NotNull
		private ILocation builds() {
			return clusterLocation.append("builds");
		}

		/**
		 * Here the lock is a child named lock under activityStream, unlike the camelCase lock
		 * names further down.
		 */
		@NotNull
		@Override
		public ILocation activityStreamLock() {
			return clusterLocation.append("activityStream").append("lock");
		}

		@NotNull
		@Override
		public ILocation jobStateListener() {
			return clusterLocation.append("jobStateListener");
		}

		@NotNull
		@Override
		public ILocation jobExecution() {
			return clusterLocation.append("jobExecution");
		}

		/**
		 * Two segments below the cluster location, scheduler then stopped.
		 */
		@NotNull
		@Override
		public ILocation schedulerStopped() {
			return clusterLocation.append("scheduler").append("stopped");
		}

		@NotNull
		@Override
		public ILocation ids() {
			return clusterLocation.append("ids");
		}

		@NotNull
		@Override
		public ILocation idsCommitLock() {
			return clusterLocation.append("idsCommitLock");
		}

		/**
		 * Diagram locks and pings share the diagrams parent, just as the test-run counters and
		 * locks share testRuns below.
		 */
		@NotNull
		@Override
		public ILocation diagramLock() {
			return clusterLocation.append("diagrams").append("locks");
		}

		@NotNull
		@Override
		public ILocation diagramPing() {
			return clusterLocation.append("diagrams").append("pings");
		}

		@NotNull
		@Override
		public ILocation toLocation() {
			return clusterLocation;
		}

		/**
		 * Despite the method name, the last segment is synchronizer, with no lock suffix.
		 */
		@NotNull
		@Override
		public ILocation synchronizerLock() {
			return clusterLocation.append("synchronizer");
		}

		@NotNull
		@Override
		public ILocation jobResources() {
			return clusterLocation.append("jobResources");
		}

		/**
		 * jobResources and its lock are siblings, and the lock uses a -lock suffix like the
		 * licensing locks.
		 */
		@NotNull
		@Override
		public ILocation jobResourcesLock() {
			return clusterLocation.append("jobResources-lock");
		}

		@NotNull
		@Override
		public ILocation testRunsCounter() {
			return clusterLocation.append("testRuns").append("counters");
		}

		@NotNull
		@Override
		public ILocation testRunsCounterLock() {
			return clusterLocation.append("testRuns").append("locks");
		}

		@NotNull
		@Override
		public ILocation commitLock() {
			return clusterLocation.append("commitLock");
		}

		/**
		 * Each of the six OAuth stores has its own lock, named with a Lock ending and placed
		 * beside the store as a direct cluster child.
		 */
		@NotNull
		@Override
		public ILocation oauthConsumerLock() {
			return clusterLocation.append("oauthConsumerLock");
		}

		@NotNull
		@Override
		public ILocation oauthConsumerStore() {
			return clusterLocation.append("oauthConsumerStore");
		}

		@NotNull
		@Override
		public ILocation oslcLinksSharingServiceStorage() {
			return clusterLocation.append("oslcLinksSharingServiceStorage");
		}

		@NotNull
		@Override
		public ILocation oauthRequestTokenToCredentialsStore() {
			return clusterLocation.append("oauthRequestTokenToCredentialsStore");
		}

		@NotNull
		@Override
		public ILocation oauthAccessTokenToCredentialsStore() {
			return clusterLocation.append("oauthAccessTokenToCredentialsStore");
		}

		@NotNull
		@Override
		public ILocation oauthRequestTokensStore() {
			return clusterLocation.append("oauthRequestTokensStore");
		}

		@NotNull
		@Override
		public ILocation oauthAccessTokensStore() {
			return clusterLocation.append("oauthAccessTokensStore");
		}

		@NotNull
		@Override
		public ILocation oauthTokenSecretsStore() {
			return clusterLocation.append("oauthTokenSecretsStore");
		}

		@NotNull
		@Override
		public ILocation oauthRequestTokensLock() {
			return clusterLocation.append("oauthRequestTokensLock");
		}

		@NotNull
		@Override
		public ILocation oauthAccessTokensLock() {
			return clusterLocation.append("oauthAccessTokensLock");
		}

		@NotNull
		@Override
		public ILocation oauthTokenSecretsLock() {
			return clusterLocation.append("oauthTokenSecretsLock");
		}

		@NotNull
		@Override
		public ILocation oauthRequestTokenToCredentialsLock() {
			return clusterLocation.append("oauthRequestTokenToCredentialsLock");
		}

		@NotNull
		@Override
		public ILocation oauthAccessTokenToCredentialsLock() {
			return clusterLocation.append("oauthAccessTokenToCredentialsLock");
		}

		/**
		 * ssoUsers and ssoUsersLock are likewise sibling children of the cluster location.
		 */
		@NotNull
		@Override
		public ILocation ssoUsers() {
			return clusterLocation.append("ssoUsers");
		}

		@NotNull
		@Override
		public ILocation ssoUsersLock() {
			return clusterLocation.append("ssoUsersLock");
		}
	}
}
