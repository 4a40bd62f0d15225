package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * It is convenient that this builder has the same API for single instance environment and for cluster environment.
 */
public interface LocationBuilder {

    /*
     * Main locations
     */

    /** Locations needed to licensing */
    @NotNull
    LicensingLocationBuilder licensing();

    /** Properties are shared between all cluster nodes */
    @NotNull
    ILocation properties();

    /** Root location of clusters */
    @NotNull
    ILocation clusters();

    /*
     * Main cluster locations
     */

    /** Returns location builder of specific cluster */
    @NotNull
    ClusterLocationBuilder cluster(@NotNull String clusterId);

    /*
     * Node info
     */

    @NotNull
    ILocation nodeInfo(@NotNull ClusterNode node);

    /*
     * Coordinators
     */

    @NotNull
    ILocation startupLock();

    /**
     * Global messages location; ClusterLocationBuilder.messages() is the cluster specific one.
     */
    @NotNull
    ILocation messages();

    /*
     * Cluster locations
     */

    public interface ClusterLocationBuilder {

        /**
         * Cluster activity stored by coordinators (do not create ACLs for this location)
         */
        @NotNull
        ILocation activity();

        /** Properties are shared across current cluster nodes */
        @NotNull
        ILocation properties();

        /**
         * Static cluster state stored by coordinators (do not create ACLs for this location)
         */
        @NotNull
        ILocation info();

        /**
         * Node specific state
         */
        @NotNull
        ILocation info(@NotNull String nodeId);

        /**
         * Configuration of running jobs. This location isn't ordinary cluster specific but coordinators stores some data
         * here as well
         */
        @NotNull
        ILocation runningJobs();

        /** Cluster specific messages */
        @NotNull
        ILocation messages();

        /*
         * Cluster store locations only
         */

        @NotNull
        ILocation buildsLock();

        /**
         * Used together with buildsLock() for builds data in the cluster store.
         */
        @NotNull
        ILocation buildsActivities();

        @NotNull
        ILocation buildsNotifications();

        /**
         * Lock location for the activity stream of this cluster.
         */
        @NotNull
        ILocation activityStreamLock();

        /** Job state listener stored in Zookeeper (JobScheduler related) */
        @NotNull
        ILocation jobStateListener();

        /** Job execution stored in Zookeeper (JobScheduler related) */
        @NotNull
        ILocation jobExecution();

        /**
         * Job scheduler state location, kept next to jobStateListener() and jobExecution().
         */
        @NotNull
        ILocation schedulerStopped();

        @NotNull
        ILocation ids();

        /**
         * Lock location guarding commits to ids().
         */
        @NotNull
        ILocation idsCommitLock();

        /**
         * Lock location paired with diagramPing().
         */
        @NotNull
        ILocation diagramLock();

        @NotNull
        ILocation diagramPing();

        @NotNull
        ILocation toLocation();

        /**
         * Lock location used for saving Data Synchronizer state
         */
        @NotNull
        ILocation synchronizerLock();

        /**
         * Node location used for saving any stateless data: counters, maps, queues, etc. Lock for this location is stored
         * separately.
         */
        @NotNull
        ILocation jobResources();

        /**
         * Separate lock for jobResources(), as noted on that method.
         */
        @NotNull
        ILocation jobResourcesLock();

        /**
         * Node location used for saving current automation test runs count.
         */
        @NotNull
        ILocation testRunsCounter();
        
        /**
         * Lock for testRunsCounter
         */
        @NotNull
        ILocation testRunsCounterLock();

        /** Lock for commit operation */
        @NotNull
        ILocation commitLock();

        /***************************************
         * OAuth related locations
         ***************************************/
        @NotNull
        ILocation oauthConsumerLock();

        /**
         * Guarded by oauthConsumerLock().
         */
        @NotNull
        ILocation oauthConsumerStore();
        
      @NotNull
      ILocation oslcLinksSharingServiceStorage();

      @NotNull
      ILocation oauthRequestTokenToCredentialsStore();

      @NotNull
      ILocation oauthAccessTokenToCredentialsStore();

      @NotNull
      ILocation oauthRequestTokensStore();

      @NotNull
      ILocation oauthAccessTokensStore();

      @NotNull
      ILocation oauthTokenSecretsStore();
      
      /**
       * This and the following lock locations each pair with the store of the same name above.
       */
      @NotNull
      ILocation oauthRequestTokensLock();

      @NotNull
      ILocation oauthAccessTokensLock();

      @NotNull
      ILocation oauthTokenSecretsLock();

      @NotNull
      ILocation oauthRequestTokenToCredentialsLock();

      @NotNull
      ILocation oauthAccessTokenToCredentialsLock();

      @NotNull
      ILocation ssoUsers();

      /**
       * Lock location guarding ssoUsers().
       */
      @NotNull
      ILocation ssoUsersLock();

    }

    /**
     * Returned by licensing(); these locations are not tied to a single cluster.
     */
    public interface LicensingLocationBuilder {

        @NotNull
        ILocation license();

        @NotNull
        ILocation users();

        @NotNull
        ILocation usersPool();

        /**
         * Lock location guarding usersPool().
         */
        @NotNull
        ILocation usersPoolLock();

        /**
         * Lock location guarding users().
         */
        @NotNull
        ILocation usersLock();

        @NotNull
        ILocation hardwareKey();

    }

}
