package host;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.internal.PropertiesConfigurationProvider;
import com.cydevia.cluster.internal.ClusterLicenseStore;
import com.cydevia.cluster.internal.ClusterNodeStartup;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.internal.ClusterUsersPoolDataStore;
import com.cydevia.cluster.rpc.internal.RPCImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.rpc.RPCProvider;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the host platform's start of a cluster node: fills the platform context, creates
 * and registers the cluster service, hands the cluster license stores to the license manager,
 * answers RPC on the control port and registers the node; it runs until stopped.
 */
public final class NodeHost {

    private NodeHost() {
    }

    public static void main(String[] args) throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        final Logger log = Logger.getLogger(NodeHost.class);
        HostShutdownService shutdownService = new HostShutdownService();
        PlatformContext.getPlatform().registerService(ISecurityService.class, new HostSecurityService());
        PlatformContext.getPlatform().registerService(IShutdownService.class, shutdownService);

        PropertiesConfigurationProvider configuration = new PropertiesConfigurationProvider();
        ClusterServiceImpl clusterService = new ClusterServiceImpl(configuration, shutdownService);
        PlatformContext.getPlatform().registerService(ClusterService.class, clusterService);
        if (clusterService.isCluster()) {
            ClusterLicenseStore licenseStore = new ClusterLicenseStore();
            licenseStore.setClusterService(clusterService);
            LicenseSecurityManager.init(licenseStore, new ClusterUsersPoolDataStore(clusterService),
                    userId -> log.info("User logged out: " + userId));
            // loading RPCImpl registers its local handler with the transport
            Class.forName(RPCImpl.class.getName());
            RPCProvider.getInstance().listen(configuration.getAddress(), configuration.getPort());
        }
        new ClusterNodeStartup().start();
        log.info("Node started");
        Thread.currentThread().join();
    }
}
