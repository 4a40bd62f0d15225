/*
 * Sets up the coordinator side of the cluster from a ZooKeeper host string. init() starts a
 * CuratorClient and sets up its root ACL. It then wires licensing with a users pool store, a
 * license store and a kicker that broadcasts logout messages, builds the info service and starts
 * the load balancing and users deallocation managers on top of it. Last, it publishes the base.url
 * system property as a shared property. setAnnouncerService must come before init() because the
 * announcer is handed to the info service there, and info() returns null until init() has run.
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.LocationBuilder;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.coordinator.CoordinatorService;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.info.internal.PropertiesConfigurationProvider;
import com.cydevia.cluster.internal.ClusterUsersPoolDataStore;
import com.cydevia.cluster.internal.CoordinatorLicenseStore;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.LocationBuilderImpl;
import com.cydevia.cluster.loadbalancer.internal.LoadBalancerManager;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.messages.Topic;
import com.cydevia.cluster.messages.internal.CuratorMessageService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UsersPoolDataStore;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CoordinatorServiceImpl implements CoordinatorService {

    @NotNull
    private final Logger log = Logger.getLogger(CoordinatorServiceImpl.class);

    /**
     * Set in init(); every store, lock, message service and manager created there shares it.
     */
    private CuratorClient client;

    private IAnnouncerService announcerService;

    private CoordinatorInfoService infoService;

    @SuppressWarnings("unused")
    public void setAnnouncerService(@NotNull IAnnouncerService announcerService) {
        this.announcerService = announcerService;
    }

    /**
     * The client is started before its ACL and stores are used. infoService must be assigned
     * before the two managers that take it are built and before loadProperties writes through it.
     */
    public void init(@NotNull String zookeeperHost) {
        ClusterConfigurationProvider configuration = new PropertiesConfigurationProvider();

        client = new CuratorClient(zookeeperHost, configuration);
        client.start();
        client.initializeRootACL();

        IConfiguration config = Configuration.getInstance();
        UsersPoolDataStore usersPoolDataStore = new ClusterUsersPoolDataStore(client.getStoreFactory(),
                client.getLocksBuilder(), null);
        LocationBuilder locationBuilder = new LocationBuilderImpl();
        // Built with a null first argument; here it serves only to publish logout messages for
        // UsersKicker.
        ClusterMessageService messageService = new CuratorMessageService(null, locationBuilder,
                client.getStoreFactory());
        LicenseSecurityManager.init(new CoordinatorLicenseStore(client, config), usersPoolDataStore,
                new UsersKicker(messageService));

        CoordinatorInfoServiceImpl infoServiceImpl = new CoordinatorInfoServiceImpl(client, configuration);

        infoServiceImpl.setAnnouncerService(announcerService);
        infoServiceImpl.init();
        infoService = infoServiceImpl;

        new LoadBalancerManager(configuration, client, infoService).init();
        new UsersDeallocationManager(configuration, client, infoService, usersPoolDataStore).init();

        loadProperties();
    }

    /**
     * If the base.url system property is unset, null is passed, which removes any shared value
     * under the interface contract.
     */
    private void loadProperties() {
        log.info("Loading properties to zookeeper...");
        infoService.setMultiInstanceProperty("base.url", System.getProperty("base.url"));
    }

    @Override
    @NotNull
    public CoordinatorInfoService info() {
        return infoService;
    }

    /**
     * Lets the license manager log a user out across the cluster by publishing the user id on the
     * global user logout topic.
     */
    private static class UsersKicker implements LicenseSecurityManager.IUsersKicker {

        @NotNull
        private ClusterMessageService messageService;

        @SuppressWarnings("WeakerAccess")
        public UsersKicker(@NotNull ClusterMessageService messageService) {
            this.messageService = messageService;
        }

        @Override
        public void kick(@NotNull String userId) {
            messageService.publishGlobalMessage(Topic.USER_LOGOUT.getName(), userId);
        }
    }
}
